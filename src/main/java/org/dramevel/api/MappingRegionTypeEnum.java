/*
 * Defines mapping-region kinds as fixed instances of a typesafe enum, each built from a short id
 * and a name handed to TypesafeEnum.
 */
package org.dramevel.api;

/**
 * Enumerated types of mapping region.
 *
 */
@SuppressWarnings("WeakerAccess")
public class MappingRegionTypeEnum extends TypesafeEnum {

  public static final MappingRegionTypeEnum UNKNOWN = new MappingRegionTypeEnum((short) 0, "Unknown");
  public static final MappingRegionTypeEnum NORMAL = new MappingRegionTypeEnum((short) 1, "Normal");
  public static final MappingRegionTypeEnum INSERTION = new MappingRegionTypeEnum((short) 2, "Insertion");
  public static final MappingRegionTypeEnum DELETION = new MappingRegionTypeEnum((short) 3, "Deletion");

  /**
   * Private, so the four static constants are the only instances that outside code can obtain.
   */
  private MappingRegionTypeEnum(short id, String name) {
    super(id, name);
  }
}
