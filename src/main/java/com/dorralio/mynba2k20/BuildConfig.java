package com.dorralio.mynba2k20;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorralio.mynba2k20";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleexpansionArmeabiv7a";
  public static final int VERSION_CODE = 429018;
  public static final String VERSION_NAME = "4.4.0.429018";
  // Fields from product flavor: googleexpansion
  public static final String FLAVOR_platform = "googleexpansion";
  // Fields from product flavor: armeabiv7a
  public static final String FLAVOR_abi = "armeabiv7a";
}
