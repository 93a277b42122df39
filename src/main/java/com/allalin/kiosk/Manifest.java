/*
 * Exposes the app's C2D_MESSAGE permission name as a nested string constant.
 */
package com.allalin.kiosk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="cat.fcbarcelona.revista.permission.C2D_MESSAGE";
  }
}
