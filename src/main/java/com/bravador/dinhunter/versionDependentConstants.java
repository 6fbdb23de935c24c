package com.bravador.dinhunter;

/**
 * Settings that differ between the game's editions.
 */
public interface versionDependentConstants {
}
