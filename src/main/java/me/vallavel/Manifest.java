/*
 * Holds permission name strings as constants in a nested permission class.
 */
package me.vallavel;

@SuppressWarnings("JavaDoc")
public final class Manifest {

 public static final class permission {

  public static final String C2D_MESSAGE = "me.vallavel.permission.C2D_MESSAGE";

 }

}
