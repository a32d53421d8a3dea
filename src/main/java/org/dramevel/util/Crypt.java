package org.dramevel.util;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Salted one-way password hashing in the traditional Unix crypt(3) format: the result is 13
 * characters and starts with the two salt characters, so a stored hash is checked by hashing the
 * typed password with {@code storedHash.substring(0, 2)} as salt and comparing the results.
 */
public class Crypt {

  private Crypt() {
  }

  /**
   * Hashes a password with a salt.
   *
   * @param salt the salt; only its first two characters are used and they must come from
   * {@code [./0-9A-Za-z]}
   * @param original the clear password (null is hashed as the empty password)
   * @return the salt followed by the hash
   * @throws IllegalArgumentException if the salt is shorter than 2 characters or has other characters
   */
  public static String crypt(String salt, String original) {
    if (salt == null || salt.length() < 2) {
      throw new IllegalArgumentException("Salt must have 2 characters");
    }
    return UnixCrypt.crypt(original == null ? "" : original, salt.substring(0, 2));
  }
}
