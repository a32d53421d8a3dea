/*
 * Enum-like constants that expose a numeric id, short name and display name.
 */
package org.dramevel.util;

public interface ExtendedEnum {
  public int getId();
  public String getShortName();
  public String getDisplayName();
}
