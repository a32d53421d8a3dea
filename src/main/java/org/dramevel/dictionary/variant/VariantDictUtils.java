package org.dramevel.dictionary.variant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.dramevel.api.PositionDetail;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.reports.GoldenPathPosition;
import org.dramevel.db.ApprovableAccessionObject;
import org.dramevel.db.pheno.DbVariantPhenotype;
import org.dramevel.db.reports.DbGoldenPathPosition;
import org.dramevel.dictionary.variant.db.AlfredVariant;
import org.dramevel.dictionary.variant.db.HapMap;
import org.dramevel.dictionary.variant.db.JSnp;
import org.dramevel.dictionary.variant.db.SeattleSNP;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VariantDictUtils utility methods
 */
public class VariantDictUtils
{
  private static final Logger sf_logger = LoggerFactory.getLogger(VariantDictUtils.class);

  /** Default constructor */
  public VariantDictUtils()
  {
  }

  /**
   * #{Update DbSNP ids if needed}
   *
   * @param sessionPgkb Session
   * @param sessionVdb Session holding the dbSNP merge data
   * @return the variant phenotypes whose positions were updated
   * @throws org.dramevel.exception.PgkbException {@linkplain PgkbException}
   */
  public static Set<ApprovableAccessionObject> updateVrlids(Session sessionPgkb, Session sessionVdb) throws PgkbException
  {
    Set<ApprovableAccessionObject> approveObjects = new HashSet<>();
    int varPhenProcessed = 0;
    List rez = sessionPgkb.createQuery("from DbVariantPhenotype vp").list();
    for(Object result : rez)
    {
      varPhenProcessed++;
      boolean updatedVP = false;
      DbVariantPhenotype variant = (DbVariantPhenotype)result;
      for(PositionDetail position : variant.getPositionDetails())
      {
        String dbsnpid = position.getDbSnpId();
        // Finds the current rsid whose merged list contains this id. If several rows match, the
        // position ends with the last one returned.
        List rezSnp =
          sessionVdb.createQuery("select s.rsId from DbSnp s join s.mergedRsids oldRsid where oldRsid=?")
            .setString(0,dbsnpid).list();
        for(Object resultSnp : rezSnp)
        {
          sf_logger.debug("Updating: "+position);
          updatedVP = true;
          String newRsid = (String)resultSnp;
          position.setDbSnpId(newRsid);
          // Commits after each single change, so changes made before a later failure stay stored.
          HibernateUtils.commit(sessionPgkb);
        }
      }
      if (updatedVP)
      {
        // Only phenotypes with at least one changed position are returned.
        approveObjects.add(variant);
      }
      // Logs progress every 100 phenotypes, e.g. "Processed: 200/950".
      if (varPhenProcessed%100==0)
      {
        sf_logger.debug("Processed: "+varPhenProcessed+"/"+rez.size());
      }
    }
    return approveObjects;
  }

  /**
   * #{get a Map of DbSnpIds -> VRLIds}
   *
   * @return Map of dbsnpid -> vrlid
   * @throws org.dramevel.exception.PgkbException {@linkplain org.dramevel.exception.PgkbException}
   */
  protected static Map<String, Long> getRsidVrlidMap(Session sessionPgkb) throws PgkbException
  {
    Map<String, Long> output = new HashMap<String, Long>();
    List rez = sessionPgkb.createQuery("select vrl.dbSnpId, vrl.id from DbVariantResourceLinks vrl").list();
    for (Object result : rez)
    {
      Object[] results = (Object[]) result;
      // If two records share a dbSNP id, the later row's id replaces the earlier one in the map.
      output.put((String) results[0], (Long) results[1]);
    }
    return output;
  }

  /**
   * #{get a VRLId}
   *
   * @param dbSnpId the rsid
   * @return Long the VRL id, or null if none found
   * @throws PgkbException if more than one VRL record is found
   */
  protected static Long getVrlId(Session session, String dbSnpId) throws PgkbException
  {
    Long id = null;
    // A null rsid returns null without querying. No match also returns null, and several matches
    // throw.
    if (dbSnpId != null)
    {
      List rez = session.createQuery("select vrl.id from DbVariantResourceLinks vrl where vrl.dbSnpId=?")
          .setString(0, dbSnpId)
          .list();
      if (rez.size()==1)
      {
        id = (Long)rez.iterator().next();
      }
      else if (rez.size() > 1)
      {
        throw new PgkbException("More than one VRL record found for: " + dbSnpId);
      }
    }
    return id;
  }

  /**
   * #{get a VRL object}
   *
   * @param session {@linkplain Session}
   * @param dbSnpId the rsid
   * @return vrl the VRL record, or null if none found
   * @throws PgkbException {@linkplain PgkbException}
   */
  protected static VariantResourceLinks getVrl(Session session, String dbSnpId) throws PgkbException
  {
    VariantResourceLinks vrl = null;
    // A null rsid returns null without querying. Several matches throw rather than picking one.
    if (dbSnpId != null)
    {
      List rez = session.createQuery("from DbVariantResourceLinks vrl where vrl.dbSnpId=?")
          .setParameter(0, dbSnpId)
          .list();

      if (rez.size() == 1)
      {
        vrl = (VariantResourceLinks)rez.iterator().next();
      }
      else if (rez.size() > 1)
      {
        throw new PgkbException("More than one VRL record found for: " + dbSnpId);
      }
    }
    return vrl;
  }

  /**
   * #{get an Alfred object}
   *
   * @param session Session
   * @param dbSnpId the rsid
   * @return {@linkplain AlfredVariant} alfred
   * @throws PgkbException {@linkplain PgkbException}
   */
  protected static AlfredVariant getAlfred(Session session, String dbSnpId) throws PgkbException
  {
    AlfredVariant alfred = null;
    List rez = session.createQuery("from AlfredVariant av where av.variantId=?").setString(0, dbSnpId).list();
    if (rez.size() == 1)
    {
      alfred = (AlfredVariant) rez.iterator().next();
    }
    else if (rez.size() > 1)
    {
      sf_logger.warn("More than one Alfred record for: " + dbSnpId);
    }
    return alfred;
  }

  /**
   * #{get an HapMap object}
   *
   * @param session {@linkplain Session}
   * @param dbSnpId the rsid
   * @return {@linkplain HapMap} hapmap
   * @throws PgkbException {@linkplain PgkbException}
   */
  protected static HapMap getHapMap(Session session, String dbSnpId) throws PgkbException
  {
    HapMap hapmap = null;
    List rez = session.createQuery("from HapMap h where h.variantId=?").setString(0, dbSnpId).list();

    if (rez.size() == 1)
    {
      hapmap = (HapMap) rez.iterator().next();
    }
    else if (rez.size() > 1)
    {
      sf_logger.warn("More than one HapMap record for: " + dbSnpId);
    }
    return hapmap;
  }

  /**
   * #{get a JSnp object}
   *
   * @param session {@linkplain Session}
   * @param dbSnpId the rsid
   * @return {@linkplain JSnp} jsnp
   * @throws PgkbException {@linkplain PgkbException}
   */
  protected static JSnp getJSnp(Session session, String dbSnpId) throws PgkbException
  {
    JSnp jsnp = null;

    List rez = session.createQuery("from JSnp j where j.variantId=?")
                                   .setString(0, dbSnpId).list();

    if (rez.size() == 1)
    {
      jsnp = (JSnp) rez.iterator().next();
    }
    else if (rez.size() > 1)
    {
      sf_logger.warn("More than one JSnp record for: " + dbSnpId);
    }
    return jsnp;
  }

  /**
   * #{get a Seattle object}
   *
   * @param session
   * @param dbSnpId the rsid
   * @return {@linkplain SeattleSNP} seattle
   * @throws PgkbException {@linkplain PgkbException}
   */
  protected static SeattleSNP getSeattleSnp(Session session, String dbSnpId) throws PgkbException
  {
    SeattleSNP seattle = null;

    List rez = session.createQuery("from SeattleSNP s where s.variantId=?").setString(0, dbSnpId).list();

    if (rez.size() == 1)
    {
      seattle = (SeattleSNP) rez.iterator().next();
    }
    else if (rez.size() > 1)
    {
      sf_logger.warn("More than one SeattleSNP record for: " + dbSnpId);
    }
    return seattle;
  }

  /**
   * #{return the max vrl id in the vrl table}
   *
   * @param session hibernate {@linkplain Session}
   * @return id
   * @throws org.dramevel.exception.PgkbException {@linkplain org.dramevel.exception.PgkbException}
   */
  protected static Long getMaxVrlId(Session session) throws PgkbException
  {
    Long id = null;

    // The aggregate yields one row. On an empty table that row holds null, so null is returned.
    List rez = session.createQuery("select max(v.id) from DbVariantResourceLinks v").list();

    if (rez.size() == 1)
    {
      id = (Long) rez.iterator().next();
    }
    else if (rez.size() > 1)
    {
      sf_logger.warn("More than one max. ID found for VRL");
    }
    return id;
  }

  /**
   * #{convenience method for export of the vrl table}
   *
   * @param vrl the VRL record to export
   * @return a tab-separated line for the record
   */
  public static String makeExportLine(VariantResourceLinks vrl)
  {
    // Always writes 13 tab-separated fields, with absent values left empty so columns stay
    // aligned. The strand must be non-null.
    StringBuilder sb = new StringBuilder();
    sb.append(vrl.getId()).append("\t");
    sb.append(vrl.getDbSnpId()).append("\t");
    sb.append(vrl.getStrand().getId()).append("\t");
    sb.append(vrl.getAlleles()).append("\t");

    if (vrl.getChromosomeName() != null)
    {
      // Written as "name:position", e.g. "7:1234". The field is left empty when there is no
      // chromosome name.
      sb.append(vrl.getChromosomeName()).append(":").append(vrl.getGpPosition());
    }
    sb.append("\t");

    // A negative amino acid position is treated as absent.
    if (vrl.getAminoAcidPosition() > -1)
    {
      sb.append(vrl.getAminoAcidPosition());
    }
    sb.append("\t");

    if (vrl.getProteinAccId() != null)
    {
      sb.append(vrl.getProteinAccId());
    }
    sb.append("\t");

    if (vrl.getAminoAcidChange() != null)
    {
      sb.append(vrl.getAminoAcidChange());
    }
    sb.append("\t");

    if (vrl.getVariantType() != null)
    {
      sb.append(vrl.getVariantType());
    }

    sb.append("\t");
    if (vrl.getJsnpId() != null)
    {
      sb.append(vrl.getJsnpId());
    }
    sb.append("\t");
    if (vrl.getAlfredId() != null)
    {
      sb.append(vrl.getAlfredId());
    }
    sb.append("\t");
    if (vrl.getSeattleSnpId() != null)
    {
      sb.append(vrl.getSeattleSnpId());
    }
    sb.append("\t");

    // Writes 1 for a HapMap SNP and 0 otherwise.
    if (vrl.isHapmapSnp())
    {
      sb.append("1");
    }
    else
    {
      sb.append("0");
    }

    return sb.toString();
  }

  /**
   * #{return a golden path position}
   *
   * @param session {@linkplain Session}
   * @param m_chr map of chromosome name to chromosome id
   * @param build build version
   * @param chrName chr name
   * @param position position
   * @return {@linkplain GoldenPathPosition} gpp
   * @throws org.dramevel.exception.PgkbException {@linkplain PgkbException}
   */
  public static GoldenPathPosition getGPPosition(Session session, Map<String, String> m_chr, String build, String chrName, String position) throws PgkbException
  {
    GoldenPathPosition gpp;
    // Matches on chromosome name and position only, not build. A non-numeric position throws
    // NumberFormatException.
    List positions = session.createQuery("from DbGoldenPathPosition where chromosomeName=? and gpPosition=?")
                                              .setString(0, chrName)
                                              .setLong(1, Long.parseLong(position)).list();
    if (positions.size() == 1)
    {gpp = (GoldenPathPosition) positions.get(0);}
    else if (positions.size() > 1)
    {
      throw new PgkbException("Ambiguous position, multiple records found for " + chrName + ":" + position);
    }
    else
    {
      // No record exists yet, so a new one is created and saved with the given build. Its
      // chromosome id is null if the name is not in the map.
      gpp = HibernateUtils.newInstance(session,DbGoldenPathPosition.class);
      gpp.setBuildVersion(build);
      gpp.setChromosomeName(chrName);
      gpp.setChromosomeId(m_chr.get(chrName));
      gpp.setGpPosition(Long.parseLong(position));
      session.save(gpp);
    }
    return gpp;
  }
}
