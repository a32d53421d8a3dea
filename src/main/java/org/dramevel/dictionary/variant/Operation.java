package org.dramevel.dictionary.variant;

import java.util.List;

import org.dramevel.api.DataSource;
import org.dramevel.api.VariantName;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.db.DbVariantName;
import org.dramevel.dictionary.AbstractDictionaryOperation;
import org.dramevel.dictionary.variant.db.DbSnp;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.VariantUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variant Dictionary operation
 */
public class Operation extends AbstractDictionaryOperation<Command>
{
  private static final Logger sf_logger = LoggerFactory.getLogger(Operation.class);

  /** Default constructor */
  public Operation()
  {
    super();
  }

  /**
   * Execute this operation.
   *
   * @throws org.dramevel.exception.PgkbException
   */
  @Override
  public void execute() throws PgkbException
  {
    if (sf_logger.isDebugEnabled())
    {sf_logger.debug("Executing: " + toString());}
    switch(getType())
    {
      case ADD :
      {
        add();
        break;
      }
      case UPDATE :
      {
        delete();
        add();
      }
      // UPDATE falls through to also refresh the names
      case UPDATENOMENCLATURE :
      {
        updateNames();
        break;
      }
      default :
      {
      }
    }
  }

  /**
   * #{add a variant to the system}
   *
   * @throws org.dramevel.exception.PgkbException @{linkplain org.dramevel.exception.PgkbException}
   */
  protected void add() throws PgkbException
  {
    // Only the first target is used. An empty target set throws NoSuchElementException here,
    // before any lookup.
    String rsid = getTargetIdentifiers().iterator().next();
    DbSnp dbsnp = VariantUtils.getNcbiDbSnp(rsid);
    if (dbsnp == null)
    {
      sf_logger.warn("No dbSNP record for: " + rsid);
    }
    else if (!existsInPgkb(rsid))
    {
      // not yet in the VRL table, so build and save it from the dbSNP record
      try
      {
        VariantResourceLinks vrl = VariantUtils.makeVrlFromDbSnp(getCommand().getPreviewH3Session(), dbsnp);
        getCommand().getPreviewH3Session().save(vrl);
      }
      catch (Exception ex)
      {
        sf_logger.error("Error creating VRL record for " + rsid);
        throw new PgkbException("Error creating VRL record for " + rsid, ex);
      }
    }
    else
    {
      sf_logger.warn("Skipping Add, DbSNP record already in variant resource table: "+rsid);
    }

  }

  /**
   * #{delete a variant from the system}
   *
   * @throws org.dramevel.exception.PgkbException @{linkplain org.dramevel.exception.PgkbException}
   */
  protected void delete() throws PgkbException
  {
    // More than one target throws before anything is deleted.
    VariantResourceLinks vrl = initialize();

    if (vrl != null)
    {
      getCommand().getPreviewH3Session().delete(vrl);
    }
  }

  /**
   * #{look up the VRL record for the single target rsid}
   *
   * @return {@linkplain org.dramevel.api.VariantResourceLinks} vrl, or null if there is no target or no record
   * @throws org.dramevel.exception.PgkbException @{linkplain org.dramevel.exception.PgkbException} if there is more than one target
   */
  protected VariantResourceLinks initialize() throws PgkbException
  {
    VariantResourceLinks vrl = null;
    if (getTargetIdentifiers() != null && !getTargetIdentifiers().isEmpty())
    {
      if (getTargetIdentifiers().size() == 1)
      {
        vrl = VariantDictUtils.getVrl(getCommand().getPreviewH3Session(), getTargetIdentifiers().iterator().next());
      }
      else
      {
        throw new PgkbException("Wrong number of targets: " + toString());
      }
    }
    return vrl;
  }

  /**
   * #{add the dbSNP HGVS names for the target rsid}
   *
   * @throws org.dramevel.exception.PgkbException @{linkplain org.dramevel.exception.PgkbException}
   */
  protected void updateNames() throws PgkbException
  {
    // Called first so that more than one target throws before any name is saved. The record is
    // only used in the log message.
    VariantResourceLinks vrl = initialize();

    if (getTargetIdentifiers() == null || getTargetIdentifiers().size()==0)
    {
      sf_logger.error("No rsid target specified");
      return;
    }
    String rsid = getTargetIdentifiers().iterator().next();
    DbSnp dbsnp = VariantUtils.getNcbiDbSnp(rsid);
    if (dbsnp == null)
    {
      sf_logger.warn("No dbSNP record found for " + rsid);
      return;
    }

    if (dbsnp.getHgvsNames() != null && !dbsnp.getHgvsNames().isEmpty())
    {
      int i = 0;
      for (String hgvsName : dbsnp.getHgvsNames())
      {
        VariantName variantName = HibernateUtils.newInstance(getCommand().getPreviewH3Session(), DbVariantName.class);
        // Each HGVS name must contain ':'. For "ACC:NAME", ACC becomes the accession and NAME the
        // name. Anything after a second ':' is dropped, and a name with no ':' throws.
        String[] nameTokens = hgvsName.split(":");
        variantName.setNcbiAccession(nameTokens[0]);
        variantName.setName(nameTokens[1]);
        variantName.setSource(DataSource.DBSNP);
        variantName.setRsid(rsid);
        getCommand().getPreviewH3Session().save(variantName);
        i++;
      }
      sf_logger.info("Added " + i + " names for " + (vrl != null ? vrl.getDbSnpId() : rsid));
    }
    else if (sf_logger.isDebugEnabled())
    {sf_logger.debug("No HGVS names to update");}

    // sleep for 1/2 second
    try
    {
      // This pause runs after every call that reaches a dbSNP record, whether or not names were
      // added. An interrupt only ends the pause early and is logged.
      Thread.sleep(500);
    }
    catch(InterruptedException ex)
    {
      sf_logger.info("thread interrupted");
    }
  }
    /**
   * #{make sure we don't already have this guy in pgkb}
   *
   * @param dbSnpId the rsid to look for
   * @return true if a VRL record with this rsid exists
   */
  private boolean existsInPgkb(String dbSnpId) throws PgkbException
  {
    // Any matching row counts, so duplicate rows still mean the rsid exists.
    List rez = getCommand().getPreviewH3Session()
            .createQuery("select 1 from DbVariantResourceLinks vrl where vrl.dbSnpId=?")
            .setString(0, dbSnpId).list();
    return rez.size() > 0;
  }
}
