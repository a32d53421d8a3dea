/*
 * Defines six badge kinds, each with a numeric id, a short name, a CSS suffix and a display name.
 * Each constant registers itself in one shared helper as it is built, and the static lookups and
 * sorted listings delegate to that helper.
 */
package org.dramevel.web;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Badge types.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public enum Badge implements ExtendedEnum {

   DG(10,"DG","Dg","Dosing Guideline"),
   DL(20,"DL","Dl","Drug Label"),
   CA(30,"CA","Ca","Clinical Annotation"),
   VA(40,"VA","Va","Variant Annotation"),
   PW(50,"PW","Pw","Pathway"),
   VIP(60,"VIP","Vip","VIP");

   /**
    * Has no initializer because enum constants are constructed before later static field
    * initializers run. An initializer here would replace the helper after every constant had
    * registered.
    */
   private static ExtendedEnumHelper<Badge> s_extendedEnumHelper;

   private int m_id;
   private String m_shortName;
   private String m_cssSuffix;
   private String m_displayName;


   Badge(int id, String shortName, String cssSuffix, String displayName) {
      m_id = id;
      m_shortName = shortName;
      m_cssSuffix = cssSuffix;
      m_displayName = displayName;
      init();
   }

   /**
    * The first constant finds the field still null and creates the helper. The CSS suffix is not
    * passed to the helper.
    */
   private synchronized void init() {
      if (s_extendedEnumHelper == null) {
         s_extendedEnumHelper = new ExtendedEnumHelper<>();
      }
      s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
   }

   @Override
   public int getId() {
      return m_id;
   }

   @Override
   public String getShortName() {
      return m_shortName;
   }

   public String getCssSuffix() {
      return m_cssSuffix;
   }

   /**
    * Falls back to the short name when no display name was given. Every constant here passes one,
    * so DL yields "Drug Label".
    */
   @Override
   public String getDisplayName() {
      if (m_displayName != null) {
         return m_displayName;
      }
      return m_shortName;
   }

   public static @Nullable Badge lookupById(int id) {
      return s_extendedEnumHelper.lookupById(id);
   }

   public static @Nullable Badge lookupByName(String text) {
      return s_extendedEnumHelper.lookupByName(text);
   }

   public static @Nullable Collection<Badge> getAllSortedById() {
      return s_extendedEnumHelper.getAllSortedById();
   }

   public static @Nullable Collection<Badge> getAllSortedByName() {
      return s_extendedEnumHelper.getAllSortedByName();
   }


   /**
    * @see Object#toString()
    */
   @Override
   public final String toString() {
      return getDisplayName();
   }
}
