/*
 * Holds a constant false ENABLED flag and an empty enableLogging method.
 */
package com.tellevel.youtube;

public class Debug {
  public static final boolean ENABLED = false;

  public static void enableLogging() {
  }
}
