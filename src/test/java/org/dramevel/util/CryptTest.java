package org.dramevel.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Password hashing as sign-in and password change check it: hash the typed password with the first
 * two characters of the stored hash as salt and compare.
 */
public class CryptTest {

  @Test
  public void storedHashVerifies() {
    String stored = UserUtils.encryptPassword("s3cret!");
    assertFalse(stored.contains("s3cret"));
    assertEquals(stored, Crypt.crypt(stored.substring(0, 2), "s3cret!"));
    assertNotEquals(stored, Crypt.crypt(stored.substring(0, 2), "s3cret?"));
    assertTrue(stored.length() <= 50);
  }

  @Test
  public void saltChangesHash() {
    // the DbUser path salts with the current time in milliseconds: its first two digits are used
    String a = Crypt.crypt("1702000000000", "pw");
    String b = Crypt.crypt("99", "pw");
    assertEquals("17", a.substring(0, 2));
    assertNotEquals(a.substring(2), b.substring(2));
    try {
      Crypt.crypt("a", "pw");
      fail("a one-character salt must be refused");
    } catch (IllegalArgumentException ex) {
      // expected
    }
  }
}
