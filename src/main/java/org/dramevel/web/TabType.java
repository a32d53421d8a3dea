/*
 * Lists page tabs, each with an integer id, a short name, a display name and an optional parent
 * tab that groups it under another tab. Each constant registers itself in a shared helper from its
 * constructor, and the static lookups and sorted listings delegate to that helper. Ids do not
 * follow declaration order, and 17 is unused.
 */
package org.dramevel.web;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Holds an enumeration of every tab on every object page that you can view.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public enum TabType implements ExtendedEnum {

   OVERVIEW(1, "tabOverview", "Overview", null),
   DATASETS(2, "tabDatasets", "Datasets", null),
   PATHWAYS(3, "tabPathways", "Pathways", null),
   PUBLICATIONS(4, "tabPubs", "Publications", null),
   COLUMN_HEADERS(5, "tabColHeaders", "Column Headers", null),
   DATA(6, "tabData", "Data", null),
   ATTACHMENTS(7, "tabAttachments", "Attachments", null),
   RELATED_DATA(8, "tabRelatedData", "Related Data", null),
   EXTERNAL_DATA_LINKS(9, "tabExternalLinks", "External Data Links", null),
   AUTOMATIC_PUBLICATIONS(10, "tabNoncurated", "Non-curated Publications", null),
   XREFS(11, "tabXrefs", "Downloads/LinkOuts", null),
   VARIANTS(12, "tabVariants", "Variants", null),
   VIP(13, "tabVip", "VIP", null),
   MARKED_UP_TEXT(14, "tabMarkup", "Marked-Up Text", null),
   DB_SEARCH(15, "tabDb", "Database Search", null),
   WEB_SEARCH(16, "tabWeb", "Web Search", null),
   LINKS(18, "tabLinks", "Related Links", null),
   PROPERTIES(19, "tabProps", "Properties", null),
   GENETICS(20, "tabGenetics", "PGx Research", null),

   /**
    * Declared ahead of the three tabs that name it as parent, because an enum constant's arguments
    * cannot refer to a constant declared later. Its id 29 still places it between CLINICAL_PGX
    * (28) and HAPLOTYPES (30) when sorted by id.
    */
   RELATED(29, "tabRelated", "Is Related To", null),
   RELATED_DRUGS(21, "tabDrugs", "Related Drugs", RELATED),
   RELATED_DISEASES(22, "tabDiseases", "Related Diseases", RELATED),
   RELATED_GENES(23, "tabGenes", "Related Genes", RELATED),

   PGKB_PATHWAYS(24, "tabPgkbPathways", "DrameVel Pathways", null),
   EXTERNAL_PATHWAYS(25, "tabExtPathways", "External Pathways", null),
   RELATED_PATHWAYS(26, "tabRelatedPathways", "Related Pathways", null),

   COMPONENTS(27, "tabComponents", "Components", null),

   /**
    * Must likewise precede GUIDELINES through GENE_TESTS, which pass it as their parent. Moving it
    * below them would not compile.
    */
   CLINICAL_PGX(28, "tabClinical", "Clinical PGx", null),
   HAPLOTYPES(30, "tabHaplotypes", "Haplotypes", null),

   GUIDELINES(31, "tabDosingGuidelines", "Dosing Guidelines", CLINICAL_PGX),
   LABELS(32, "tabDrugLabels", "Drug Labels", CLINICAL_PGX),
   CLINICAL_ANNS(33, "tabClinAnns", "Clinical Annotations", CLINICAL_PGX),
   GENE_TESTS(34, "tabGeneTests", "Genetic Tests", CLINICAL_PGX);
   ;

   /**
    * Has no initializer because the constants' constructors run before later static field
    * initializers. An initializer here would replace the helper after all constants had
    * registered.
    */
   private static ExtendedEnumHelper<TabType> s_extendedEnumHelper;

   private int m_id;
   private String m_shortName;
   private String m_displayName;
   private TabType m_parent;


   TabType(int id, String shortName, String displayName, TabType parent) {
      m_id = id;
      m_shortName = shortName;
      m_displayName = displayName;
      m_parent = parent;
      init();
   }

   /**
    * The first constructed constant finds the field null and creates the helper. Each later
    * constant adds itself to that same instance.
    */
   private synchronized void init() {
      if (s_extendedEnumHelper == null) {
         s_extendedEnumHelper = new ExtendedEnumHelper<>();
      }
      s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
   }

   /**
    * @return the unique integer ID for this entry.
    */
   @Override
   public int getId() {
      return m_id;
   }

   /**
    * @return the short name for this entry.
    */
   @Override
   public String getShortName() {
      return m_shortName;
   }

   /**
    * @return an optional parent tab for this tab, or null if it doesn't have one
    */
   public TabType getParent() {
      // Nesting is one level deep here. RELATED and CLINICAL_PGX have null parents, so from
      // GUIDELINES the chain ends after one step.
      return m_parent;
   }

   /**
    * @return the display name for this entry.
    */
   @Override
   public String getDisplayName() {
      // Falls back to the short name only when the display name is null. Every constant here
      // passes one, so this returns it.
      if (m_displayName != null) {
         return m_displayName;
      }
      return m_shortName;
   }

   public static TabType lookupById(int id) {
      return s_extendedEnumHelper.lookupById(id);
   }

   public static TabType lookupByName(String text) {
      return s_extendedEnumHelper.lookupByName(text);
   }

   /**
    * Order follows the ids, not declaration. RELATED_DRUGS (21) therefore comes before its parent
    * RELATED (29).
    */
   public static Collection<TabType> getAllSortedById() {
      return s_extendedEnumHelper.getAllSortedById();
   }

   public static Collection<TabType> getAllSortedByName() {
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
