/*
 * Defines the fixed set of change operation kinds, each with a numeric id, a short code and a
 * display label. Every constant registers itself in one shared helper as it is built, and the
 * static lookups by id or short code and the sorted listings all answer from that helper.
 */
package org.dramevel.dictionary;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * An enumeration of the change types operations.
 *
 */
public enum OperationType implements ExtendedEnum
{
  /**
   * Ids do not follow declaration order (UPDATE is 11, DELETE is 4), so getAllSortedById gives a
   * different order than values(). Every id and short code here is distinct.
   */
  ADD(1, "ADD", "Add"),
  MERGE(2, "MERGE", "Merge"),
  UPDATE(11, "UPDATE", "Update"),
  UPDATENOMENCLATURE(5, "UPNAMES", "Update Nomenclature"),
  UPDATEREFSEQ(7, "UPDATEREFSEQ", "Update Reference Sequence"),
  UPDATESMILES(10, "UPSMILES", "Update SMILES"),
  UPDATEXREFS(3, "UPXREF", "Update XRefs"),
  DELETE(4, "DELETE", "Delete"),
  APPROVE(6, "APPROVE", "Approve"),
  MIGRATE(8, "MIGRATE", "Migrate"),
  NEWCLASS(9, "NEWCLASS", "New Classification"),
  UPDATEBORDERS(12, "UPBORDERS", "Update Gene Borders");

  /**
   * This field has no initializer because enum constructors run before the static initializers. An
   * initializer here would run after every constant had registered and would replace the filled
   * helper.
   */
  private static ExtendedEnumHelper<OperationType> s_extendedEnumHelper;
  private int m_id;
  private String m_shortName;
  private String m_displayName;

  /**
   * Constructor.
   *
   * @param id id of enum
   * @param name name of enum
   * @param displayName displayname of enum
   */
  OperationType(int id, String name, String displayName)
  {
    m_id = id;
    m_shortName = name;
    m_displayName = displayName;

    init();
  }


  private synchronized void init()
  {
    if (s_extendedEnumHelper == null)
    {
      s_extendedEnumHelper = new ExtendedEnumHelper<OperationType>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }


  public int getId()
  {
    return m_id;
  }


  public String getShortName()
  {
    return m_shortName;
  }


  public String getDisplayName()
  {
    return m_displayName;
  }


  public static OperationType lookupById(int id)
  {
    return s_extendedEnumHelper.lookupById(id);
  }


  public static OperationType lookupByName(String shortName)
  {
    return s_extendedEnumHelper.lookupByName(shortName);
  }


  public static Collection<OperationType> getAllSortedById()
  {
    return s_extendedEnumHelper.getAllSortedById();
  }


  public static Collection<OperationType> getAllSortedByName()
  {
    return s_extendedEnumHelper.getAllSortedByName();
  }


  public final String toString()
  {
    return getDisplayName();
  }
}
