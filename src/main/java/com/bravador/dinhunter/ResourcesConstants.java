/*
 * Ties the expansion file version to the build's version code and fixes its size.
 */
package com.bravador.dinhunter;

public interface ResourcesConstants {
   int EXPANSION_VERSION = BuildConfig.VERSION_CODE;
   long EXPANSION_SIZE = 85438684;
}
