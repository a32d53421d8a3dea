package org.dramevel.webapp.security;

/**
 * Various constants specific to handling the authentication cookie stuff.
 *
 */
public final class AuthenticationConstants {

  /** Cookie key */
  public static final String AUTH_COOKIE_KEY = "Pgkb-OpenSesame";

  // Prevent instantiation.
  private AuthenticationConstants() {}

}
