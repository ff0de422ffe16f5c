/*
 * Holds the custom-content permission name as a compile-time constant.
 */
package com.sonyericsson.playnowchina.android;

public final class Manifest {
  public static final class permission {
    public static final String SHOW_CUSTOM_CONTENT = "com.velnenor.sonyselect.SHOW_CUSTOM_CONTENT";
  }
}
