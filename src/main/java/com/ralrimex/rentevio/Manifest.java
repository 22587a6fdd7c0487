/*
 * Holds one custom permission name of the app as a compile-time string constant.
 */
package com.ralrimex.rentevio;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.ralrimex.rentevio.permission.C2D_MESSAGE";
  }
}
