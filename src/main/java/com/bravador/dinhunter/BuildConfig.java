package com.bravador.dinhunter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravador.dinhunterhd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "DinhunterhdResDinhunterObb";
  public static final int VERSION_CODE = 595;
  public static final String VERSION_NAME = "1.8.8";
  // Fields from product flavor: Dinhunterhd
  public static final String FLAVOR_edition = "Dinhunterhd";
  // Fields from product flavor: ResDinhunterObb
  public static final String FLAVOR_resources = "ResDinhunterObb";
}
