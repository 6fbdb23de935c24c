/*
 * Holds the app's custom permission name as a constant string.
 */
package com.bravador.dinhunter;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.bravador.dinhunterhd.permission.C2D_MESSAGE";
  }
}
