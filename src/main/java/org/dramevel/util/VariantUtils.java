package org.dramevel.util;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.Chromosome;
import org.dramevel.api.DataSource;
import org.dramevel.api.Haplotype;
import org.dramevel.api.HaplotypeAllele;
import org.dramevel.api.Strand;
import org.dramevel.api.VariantName;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.PopulationRaceAware;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.reports.VariantType;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbChromosome;
import org.dramevel.db.DbVariantName;
import org.dramevel.db.DbVariantResourceLinks;
import org.dramevel.dictionary.variant.datasource.DbSnpSource;
import org.dramevel.dictionary.variant.db.DbSnp;
import org.dramevel.exception.AlignmentException;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to assist with processing of variants.
 *
 */
public class VariantUtils {

  private static final String sf_ucscBase = "http://genome.ucsc.edu";
  /**
   * Pattern used to extract the bed file URL from the HTML retuned by the USCS liftOver server.
   */
  private static final Pattern  sf_bedLinkPattern = Pattern.compile("\\.\\..+\\.bed");

  private static final Logger sf_logger = LoggerFactory.getLogger(VariantUtils.class);
  private static final Splitter sf_semicolonSplitter = Splitter.on(";").trimResults().omitEmptyStrings();
  private static final Splitter sf_commaSplitter = Splitter.on(",").trimResults().omitEmptyStrings();
  private static final String sf_ncbiAddress = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=snp&report=XML&mode=XML&id=";
  private static final Joiner sf_commaJoiner = Joiner.on(", ");
  private static final Map<String, VariantType> sf_variantTypeMap = Maps.newHashMap();
  /**
   * Loaded at class initialisation, so a missing bundle makes the class fail to load.
   */
  private static final PropertiesEvaluator sf_properties = new PropertiesEvaluator(ResourceBundle.getBundle("org.dramevel.dictionary.Sources"));
  private static final String sf_dbSnpBuild = sf_properties.getProperty("varaint.dbSnp.version");

  /** Init the type map. */
  static {
    // Keys are dbSNP functional class strings. Several keys may share a type, for example both
    // upstream distances map to FIVE_PRIME_FLANKING.
    sf_variantTypeMap.put("cds-indel", VariantType.NON_SYNONYMOUS);
    sf_variantTypeMap.put("downstream-variant-500B", VariantType.THREE_PRIME_FLANKING);
    sf_variantTypeMap.put("frameshift-variant", VariantType.FRAMESHIFT);
    sf_variantTypeMap.put("intron-variant", VariantType.INTRONIC);
    sf_variantTypeMap.put("missense", VariantType.MISSENSE);
    sf_variantTypeMap.put("splice-acceptor-variant", VariantType.ACCEPTOR);
    sf_variantTypeMap.put("splice-donor-variant", VariantType.DONOR);
    sf_variantTypeMap.put("stop-gained", VariantType.STOP_CODON);
    sf_variantTypeMap.put("synonymous-codon", VariantType.SYNONYMOUS);
    sf_variantTypeMap.put("upstream-variant-2KB", VariantType.FIVE_PRIME_FLANKING);
    sf_variantTypeMap.put("upstream-variant-5KB", VariantType.FIVE_PRIME_FLANKING);
    sf_variantTypeMap.put("utr-variant-3-prime", VariantType.THREE_PRIME_UTR);
    sf_variantTypeMap.put("utr-variant-5-prime", VariantType.FIVE_PRIME_UTR);
    sf_variantTypeMap.put("nonsense", VariantType.NONSENSE);
  }

  /**
   * Extract all of the fingerprint strings from a Collection of VariantLocations.
   * @param locations the locations to scan for identifiers
   * @return a Set of fingerprint Strings, one per VariantLocation
   */
  public static Set<String> getLocationIdentifiers(Collection<VariantLocation> locations) {
    // A TreeSet removes duplicates and keeps the fingerprints sorted. Haplotype locations add the
    // fingerprints of their alleles' locations recursively instead of their own.
    Set<String> identifiers = Sets.newTreeSet();
    if (locations != null) {
      for (VariantLocation loc : locations) {
        if (loc.getType() != VariantLocationType.HAPLOTYPE) {
          String figerprint = loc.getFingerprint();
          if (figerprint != null) {
            identifiers.add(figerprint);
          }
        } else {
          for (Haplotype hap : loc.getHaplotypes()) {
            for (HaplotypeAllele allele : hap.getAlleles()) {
              identifiers.addAll(getLocationIdentifiers(allele.getLocation()));
            }
          }
        }
      }
    }
    return identifiers;
  }

  /**
   * Extract the fingerprint strings from a VariantLocation.
   * @param location a location
   * @return a Set with the fingerprint Strings
   */
  public static Set<String> getLocationIdentifiers(VariantLocation location) {
    // Same rules as the collection form: null gives an empty set, null fingerprints are skipped,
    // and haplotypes recurse.
    Set<String> identifiers = Sets.newTreeSet();
    if (location != null) {
      if (location.getType() != VariantLocationType.HAPLOTYPE) {
        String figerprint = location.getFingerprint();
        if (figerprint != null) {
          identifiers.add(figerprint);
        }
      } else {
        for (Haplotype hap : location.getHaplotypes()) {
          for (HaplotypeAllele allele : hap.getAlleles()) {
            identifiers.addAll(getLocationIdentifiers(allele.getLocation()));
          }
        }
      }
    }
    return identifiers;
  }
  /**
   * Check if one of the location identifiers is found in the passed set.
   * @param locationIdentifiers the Set of Strings built with getLocationIdentifiers.
   * @param varLoc the location to check for overlap.
   * @return true if the identifier is found in the passed set.
   */
  public static boolean isOverlapping(Set<String> locationIdentifiers, VariantLocation varLoc) {
    // A null location gives an empty set, so the result is false.
    Set<String> locIds = getLocationIdentifiers(varLoc);
    for (String locId : locIds) {
      if (locationIdentifiers.contains(locId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Given a VariantLocation, populate a bunch of fields that are implied.
   * If GP position is known and no chromosome is set, ChromosomeUtils will set the chromosome.
   * If RSID is known and no GP position is set, the GP position will be set.
   * If CrossReference for RefSeq and refSeqPosition are set and no GP position is present, we will attempt to populate the GP position.
   * Updates variant names for the RSID of this location.
   *
   * @param sessionPgkb - a Hibernate Session to the DrameVel database.
   * @param sessionDict - a Hibernate Session to the Dictionary database.
   * @param location the VariantLocation to populate
   * @throws PgkbException if there was a problem
   */
  public static void populateVariantLocation(Session sessionPgkb, Session sessionDict, VariantLocation location) throws PgkbException {
    if (location != null) {
      if (location.getType() == VariantLocationType.SNP) {
        String buildVersion = SequenceUtils.getGpVersion(sessionPgkb);

        //---------------------------------------------------------
        // If a RefSeq resource and refSeqPosition is set, populate the GP position if needed.
        String alignmentErrorMsg = null;
        // RefSeq coordinates are used only when no RSID is known; an RSID takes precedence.
        if (location.getRefSeqCrossReference() != null && location.getRsId() == null) {
          // If GP position is set but buildVersion != location.buildVersion then we want to IGNORE the GP position
          // as it is from an older assembly
          if (location.getGpPosition() != -1 && !buildVersion.equals(location.getBuildVersion())) {
            location.setGpPosition(-1);
            location.setBuildVersion(null);
          }
          // If GP position is -1 then we try to convert coordinates
          if (location.getGpPosition() == -1) {
            CrossReference ncbiSequence = location.getRefSeqCrossReference();
            Object[] gpLocation = null;
            // NM accessions are converted through the Dictionary session. NT and NG accessions
            // need exactly one gene. Any other prefix leaves gpLocation null and ends in an
            // alignment error.
            if (ncbiSequence.getResourceId().startsWith("NM")) {
              gpLocation = SequenceUtils.convertNcbiToGpPosition(sessionDict, sessionPgkb, buildVersion, ncbiSequence.getResourceId(), location.getRefSeqPosition());
            } else if (ncbiSequence.getResourceId().startsWith("NT") || ncbiSequence.getResourceId().startsWith("NG")) {
              if (location.getGenes() == null || location.getGenes().size() == 0) {
                throw new PgkbException("Must specify gene when converting NT or NG sequence: " + ncbiSequence);
              } else if (location.getGenes().size() != 1) {
                throw new PgkbException("Cannot have more than one gene when looking up by sequence");
              } else {
                // Chromosome and Gp position
                gpLocation = SequenceUtils.findChromoPosition(location.getGenes().first().getSymbol(), ncbiSequence.getResourceId(), location.getRefSeqPosition());
              }
            }

            // A successful conversion is expected to be a two-element array: [chromosome name as
            // String, position as Long].
            if (gpLocation != null  && gpLocation.length == 2) {
              Chromosome chr = ChromosomeUtils.lookupChromosomeByName(sessionPgkb, (String)gpLocation[0]);
              location.setChromosomeId(chr.getAccessionId());
              location.setChromosomeName(chr.getName());
              location.setGpPosition(((Long)gpLocation[1]).longValue());
              location.setBuildVersion(buildVersion);
            } else {
              // The mapping failure is only recorded here. It is thrown at the end, so the steps
              // below still run, and changes already made to the location stay in place.
              alignmentErrorMsg = "Couldn't map " + ncbiSequence.getResourceId() + ":" + location.getRefSeqPosition();
            }
          }
        }

        //---------------------------------------------------------
        // At this point we have a GP position and we want to get the current RS ID (if one exists)
        if (location.getRsId() == null && location.getGpPosition() > 0) {
          if (location.getBuildVersion() == null) {
            throw new PgkbException("buildVersion is null");
          }

          // convert coordinates to current build
          if (!buildVersion.equals(location.getBuildVersion())) {
            Object[] currentLocation = liftOver(location.getBuildVersion(), buildVersion, location.getChromosomeName(), location.getGpPosition());
            if (currentLocation == null) {
              throw new PgkbException("Couldn't convert position to current build: " + location.toString() + " [" + location.getId() + "]");
            }
            location.setChromosomeId(null);
            location.setChromosomeName((String)currentLocation[0]);
            location.setGpPosition((Long)currentLocation[1]);
            location.setBuildVersion(buildVersion);
          }

          // get chromossome and position
          if (location.getChromosomeId() == null && location.getChromosomeName() == null) {
            throw new PgkbException("Both chromosomeId and chromosomeName are null");
          } else if (location.getChromosomeId() == null) {
            Chromosome chr = ChromosomeUtils.lookupChromosomeByName(sessionPgkb, location.getChromosomeName());
            location.setChromosomeId(chr.getAccessionId());
          } else if (location.getChromosomeName() == null) {
            Chromosome chr = (Chromosome)sessionPgkb.load(DbChromosome.class, location.getChromosomeId());
            location.setChromosomeName(chr.getName());
          }

          // The query uses the chromosome name stored in the database rather than the name on the
          // location.
          Chromosome chrom = (Chromosome)sessionPgkb.get(DbChromosome.class, location.getChromosomeId());
          // Query the DB
          List rez = sessionPgkb.createQuery("select vrl.dbSnpId from DbVariantResourceLinks vrl where " +
              "vrl.buildVersion=? and vrl.chromosomeName=? " +
              " and vrl.gpPosition=?")
              .setParameter(0, location.getBuildVersion())
              .setParameter(1, chrom.getName())
              .setParameter(2, Long.valueOf(location.getGpPosition())).list();

          // No match leaves the RSID null without any error. More than one match throws, with the
          // candidates attached.
          if (rez.size() == 1) {
            String foundRsid = (String)rez.get(0);
            location.setRsId(foundRsid);
          } else if (rez.size() > 1) {
            throw new MultipleResultsException("More than one RSID found for " + location.getChromosomeName() + ":" + location.getGpPosition(), rez);
          }
        }

        //---------------------------------------------------------
        // We can have both an RS ID and a GP position
        if (location.getRsId() != null) {
          // Same staleness rule as above: a position from another build is discarded before it is
          // looked up again.
          if (location.getGpPosition() != -1 && !buildVersion.equals(location.getBuildVersion())) {
            // existing GP position is stale
            location.setGpPosition(-1);
            location.setBuildVersion(null);
          }
          if (location.getGpPosition() == -1) {
            // look up the GP position for the RSID
            List rez = sessionPgkb.createQuery("select v.chromosomeName, v.gpPosition, v.buildVersion from DbVariantResourceLinks v where v.dbSnpId=?")
              .setParameter(0, location.getRsId()).list();
            // Only the first row is used when several exist; the others are only logged.
            if (rez.size() > 0) {
              Object[] columns = (Object[])rez.get(0);
              List chroms = sessionPgkb.createQuery("select c.accessionId from DbChromosome c where c.name=?")
                .setString(0, (String)columns[0]).list();
              // The chromosome id is set only when exactly one chromosome has that name. The name
              // itself is always copied.
              if (chroms.size() == 1) {
                location.setChromosomeId((String)chroms.iterator().next());
              }
              location.setChromosomeName((String)columns[0]);
              location.setGpPosition(((Long)columns[1]).longValue());
              location.setBuildVersion((String)columns[2]);
              if (rez.size() > 1) {
                sf_logger.error("RSID '" + location.getRsId() + "' has multiple GP positions");
              }
            } else {
              // Falls back to NCBI when no local record exists. The record built from it is saved
              // so that later lookups find it in the database.
              try {
                DbSnp dbsnp = getNcbiDbSnp(location.getRsId());
                if (dbsnp != null) {
                  VariantResourceLinks vrl = makeVrlFromDbSnp(sessionPgkb, dbsnp);
                  sessionPgkb.save(vrl);

                  if (vrl.getChromosomeName() != null) {
                    Chromosome chr = ChromosomeUtils.lookupChromosomeByName(sessionPgkb, vrl.getChromosomeName());
                    location.setChromosomeName(chr.getName());
                    location.setChromosomeId(chr.getAccessionId());
                  }
                  location.setGpPosition(vrl.getGpPosition());
                  location.setBuildVersion(buildVersion);
                }
              } catch (Exception ex) {
                // If the lookup fails then let's not throw an exception and just ignore it for now
                sf_logger.warn("Failed to lookup dbSNP data on " + location.getRsId(), ex);
              }
            }
          }
        }

        // Runs for any RSID known at this point, including one found by position above.
        if (location.getRsId() != null) {
          updateVariantNames(sessionPgkb, sessionDict, location.getRsId());
        }

        // Thrown last, after the RSID lookup and the name update, so a failed RefSeq mapping does
        // not stop those steps.
        if (alignmentErrorMsg != null) {
          throw new AlignmentException(alignmentErrorMsg);
        }
      } // VariantLocation type
    }
  }

  /**
   * Wrapper for UCSC liftOver server application accessed via HTTP POST.
   * <p/>
   * 1st, hgLiftOver application is passed the needed parameters via POST.
   * The HTTP response is HTML containing a URL to a minimalistic BED file containing the lifted coordinates.
   * 2nd, we then grab the BED URL and ruthlessly parse it.
   *
   * @param fromBuild UCSC build to original coordinates are from
   * @param toBuild UCSC build to convert the coordinates to
   * @param chromosome chromosome, must match UCSC name, e.g. 'chr9'
   * @param position genome coordinate to convert
   * @return a new position converted to the toBuild or null
   * @throws org.dramevel.exception.PgkbException which wraps IOException
   */
  public static Object[] liftOver(String fromBuild, String toBuild, String chromosome, Long position) throws PgkbException {
    InputStream inputStream = null;
    InputStream bedIn = null;
    try {
      URL formUrl = new URL("http://genome.ucsc.edu/cgi-bin/hgLiftOver");
      ClientHttpRequest req = new ClientHttpRequest(formUrl);
      req.setParameter("hgsid", "187992457"); // TODO: Catch form the initial form page, somehow?
      req.setParameter("hglft_fromOrg", "Human");
      req.setParameter("hglft_fromDb", fromBuild);
      req.setParameter("hglft_toOrg", "Human");
      req.setParameter("hglft_toDb", toBuild);
      req.setParameter("hglft_minMatch", "0.95"); // hard-coded defaults
      req.setParameter("hglft_minSizeT", "0");
      req.setParameter("hglft_minSizeQ", "0");
      req.setParameter("hglft_minBlocks", "1");
      req.setParameter("hglft_dataFormat", "BED");
      StringBuilder sb = new StringBuilder();
      // Sends a one-base BED interval, for example "chr9 1000 1001" for position 1000.
      sb.append(chromosome).append(" ").append(position).append(" ").append(position + 1);
      req.setParameter("hglft_userData", sb.toString());

      inputStream = req.post();
      StringWriter writer = new StringWriter();
      IOUtils.copy(inputStream, writer);
      String response = writer.toString();

      Object[] newPosition = null;

      // The pattern is greedy and '.' does not cross line ends, so the match runs from the first
      // ".." to the last ".bed" on one line.
      Matcher matcher = sf_bedLinkPattern.matcher(response);
      if (matcher.find()) {
        String link = matcher.group().replaceAll("\\.\\.", sf_ucscBase);
        // Extract the file contents
        URL bedUrl = new URL(link);
        URLConnection bedConn = bedUrl.openConnection();
        bedIn = bedConn.getInputStream();
        StringWriter bedWriter = new StringWriter();
        IOUtils.copy(bedIn, bedWriter);
        String bedResponse = bedWriter.toString();
        if (bedResponse != null && bedResponse.length() > 0) {
          String[] fields = bedResponse.split("\t");
          // Only a three-field line is accepted. Anything else leaves the result null, which
          // callers treat as a failed conversion.
          if (fields.length == 3) {
            // Chromosome
            newPosition = new Object[2];
            newPosition[0] = fields[0];
            // GpPosition
            newPosition[1] = Long.valueOf(fields[1]);
    }
        }
      }

      return newPosition;
    } catch (IOException ex) {
      throw new PgkbException("Error requesting UCSC liftOver", ex);
    } finally {
      // Either stream may still be null if an earlier step failed, and both are closed whatever
      // happens.
      Closeables.closeQuietly(inputStream);
      Closeables.closeQuietly(bedIn);
    }
  }

  /**
   * Takes a VariantResourceLinks and returns a set of Accession Identifiers.
   * If there are multiple values, we tokenize and process each individually.
   *
   * @param vrl a VariantResourceLinks to process
   * @return a Set of AccessionIdentifiers
   */
  public static SortedSet<AccessionIdentifier> getGenes(VariantResourceLinks vrl) {
    SortedSet<AccessionIdentifier> genes = Sets.newTreeSet();
    if (vrl.getGeneIds() != null) {
      // Without a ';' the whole id string and the whole symbol string form a single gene.
      if (vrl.getGeneIds().contains(";")) {
        Iterator<String> ids = sf_semicolonSplitter.split(vrl.getGeneIds()).iterator();
        // Ids and symbols are paired by position. The symbol list must therefore have at least as
        // many entries as the id list, or next() throws NoSuchElementException.
        Iterator<String> symbols = sf_semicolonSplitter.split(vrl.getGeneSymbols()).iterator();
        while (ids.hasNext()) {
          DbAccessionIdentifier accId = new DbAccessionIdentifier();
          accId.setObjectType(ObjectType.GENE);
          accId.setAccessionId(ids.next());
          accId.setSymbol(symbols.next());
          genes.add(accId);
        }
      } else {
        DbAccessionIdentifier accId = new DbAccessionIdentifier();
        accId.setObjectType(ObjectType.GENE);
        accId.setAccessionId(vrl.getGeneIds());
        accId.setSymbol(vrl.getGeneSymbols());
        genes.add(accId);
      }
    }

    return genes;
  }

  /**
   * Builds a String with the alleles included in the VariantResourceLinks record.
   * Use the makePositive flag to control whether a "-" string should be complemented.
   * @param vrl the VariantResourceLinks record.
   * @param makePositive whether to complement alleles on the minus strand
   * @return a String containing the alleles, split by "/"
   */
  public static String getAlleles(VariantResourceLinks vrl, boolean makePositive) {
    if (vrl == null) {
      return null;
    }

    String alleles;
    // When a reference allele exists, the result is "ref/var", for example "A/G", and it is never
    // complemented. makePositive affects only the combined alleles field.
    if (!StringUtils.isBlank(vrl.getRefAllele())) {
      StringBuilder sb = new StringBuilder();
      sb.append(vrl.getRefAllele())
        .append("/").append(vrl.getVarAlleles());
      alleles = sb.toString();
    } else {
      alleles = vrl.getAlleles();
      if (makePositive && vrl.getStrand() == Strand.MINUS) {
        alleles = SequenceUtils.getComplement(alleles, true);
      }
    }
    return alleles;
  }

  /**
   * Parses the passed string into a set of variant names.
   *
   * Often an rsid, sometimes a STAR allele, etc.
   * We generally allow multiple values, joined by comma or semi-colon.
   *
   * @param names a String, either single value or multiple variants joined by comma/semi-colon.
   * @return a Set of Strings containing all of the variants specified.
   */
  public static Set<String> parseVariantNames(String names) {
    names = StringUtils.trimToNull(names);
    // Blank input returns null, not an empty set.
    if (names == null) {
      return null;
    }

    Set<String> altNames = Sets.newHashSet();
    Iterable<String> split = null;
    // Semicolons take precedence: "rs1, rs2; *2" yields "rs1, rs2" and "*2". Empty pieces are
    // dropped, so "rs1;;rs2" yields two names.
    if (names.contains(";")) {
      split = sf_semicolonSplitter.split(names);
    } else if (names.contains(",")) {
      split = sf_commaSplitter.split(names);
    } else {
      // Just one item
      altNames.add(names);
    }

    if (split != null) {
      for (String splitElement : split) {
        altNames.add(splitElement);
      }
    }
    return altNames;
  }

  /**
   * Returns a String with a list of variants (e.g. rsid or *2) found for the specified rsid
   * @param session a Hibernate Session
   * @param rsid the RSID to look up
   * @param source the DataSource to restrict the names to, or null for all
   * @return a comma-separated list of variant names
   */
  public static String getVariantNames(Session session, String rsid, DataSource source) {
    String names = null;
    if (session != null && rsid != null) {
      SortedSet<String> variantNameSet = Sets.newTreeSet();
      String queryString = "select vn.name from DbVariantName vn where vn.rsid=?";
      // Parameter 1 is bound only when the source clause was added, so these two checks must stay
      // in step.
      if (source != null) {
        queryString += " and vn.source=?";
      }
      Query query = session.createQuery(queryString)
        .setParameter(0, rsid);
      if (source != null) {
        query.setParameter(1, source);
      }
      variantNameSet.addAll(query.list());
      // Names come out sorted and joined by ", ". No matches give an empty string, while a null
      // session or rsid gives null.
      names = Joiner.on(", ").join(variantNameSet);
    }
    return names;
  }

  /**
   * Grabs a set of variant names from rsid (from Hgvs for now)
   *
   * @param sessionPgkb - a Hibernate Session to the DrameVel database.
   * @param sessionDict - a Hibernate Session to the Dictionary database.
   * @param rsid the rsid to process
   * @return a set of names representing this rsid
   * @throws org.dramevel.exception.PgkbException if no rsid is specified
   */
  public static Set<VariantName> getVariantNames(Session sessionPgkb, Session sessionDict, String rsid) throws PgkbException {
    rsid = StringUtils.trimToNull(rsid);
    if (rsid == null) {
      throw new PgkbException("No RSID specified");
    }
    Set<VariantName> names = Sets.newHashSet();

    List rez = sessionDict.createQuery("select n from DbSnp d join d.hgvsNames n where d.id=?").setParameter(0, rsid).list();
    for (Object result : rez) {
      String name = (String)result;
      // Instances are created through the DrameVel session but are not saved here;
      // updateVariantNames saves only the new ones.
      VariantName variantName = HibernateUtils.newInstance(sessionPgkb, DbVariantName.class);
      // An HGVS name like "NM_000000.1:c.100C>T" gives accession "NM_000000.1" and name
      // "c.100C>T". A name without ':' throws ArrayIndexOutOfBoundsException, and tokens after the
      // second are ignored.
      String[] nameTokens = name.split(":");
      variantName.setNcbiAccession(nameTokens[0]);
      variantName.setName(nameTokens[1]);
      variantName.setSource(DataSource.DBSNP);
      variantName.setRsid(rsid);
      names.add(variantName);
    }
    return names; 
  }

  /**
   * Retrieves a list of variant names and updates stored names as needed.
   * @param sessionPgkb Hibernate Session to the DrameVel database
   * @param sessionDict Hibernate Session to the Dictionary db, e.g. dbSNP
   * @param rsid a variant's rsid
   * @return set of VariantNames that were new and thus saved to the db
   * @throws PgkbException if no rsid is specified
   */
  public static Set<VariantName> updateVariantNames(Session sessionPgkb, Session sessionDict, String rsid) throws PgkbException {
    rsid = StringUtils.trimToNull(rsid);
    if (rsid == null) {
      throw new PgkbException("No RSID specified");
    }

    Set<VariantName> newVarNames = getVariantNames(sessionPgkb, sessionDict, rsid);

    List<String> existingNames = Lists.newArrayList();
    // The HQL || concatenation matches the accession-plus-name key built at the containment check,
    // so both must use the same order.
    List rez = sessionPgkb.createQuery("select n.ncbiAccession||n.name from DbVariantName n where n.rsid=?").setParameter(0, rsid).list();
    for (Object result : rez) {
      String name = (String)result;
      existingNames.add(name);
    }

    Set<VariantName> varNames = Sets.newHashSet();
    for (VariantName name : newVarNames) {
      if (!existingNames.contains(name.getNcbiAccession() + name.getName())) {
        sessionPgkb.save(name);
        varNames.add(name);
      }
    }

    return varNames;
  }

  /**
   * Issues an HTTP GET to EUtils to retrieve the specified RSID.
   * @param rsid a variant's rsid
   * @return the dbSNP XML for the rsid
   * @throws PgkbException wrapper for network I/O errors
   */
  public static String downloadNcbiSnpXml(String rsid) throws PgkbException {
    String xml = null;
    // Removes every "rs", so "rs1234" becomes the bare number "1234" expected by efetch.
    String myRsid = rsid.replaceAll("rs", "");
    InputStream ncbiIn  = null;
    try {
      URL ncbiUrl = new URL(sf_ncbiAddress + myRsid);
      URLConnection ncbiConn = ncbiUrl.openConnection();
      ncbiIn = ncbiConn.getInputStream();
      StringWriter copyWriter = new StringWriter();
      IOUtils.copy(ncbiIn, copyWriter);
      xml = copyWriter.toString();
      // Turns each backslash-escaped quote \" into a plain quote.
      xml = xml.replaceAll("\\\\\"", "\"");
    } catch (IOException ex) {
      throw new PgkbException("Error doing network I/O for dbSNP reqeust", ex);
    } finally {
      IOUtils.closeQuietly(ncbiIn);
    }
    return xml;
  }

  /**
   * Download and parse the data returned by a dbSNP HTTP request.
   * @param rsid an RSID to retrieve
   * @return the DbSNP data record (as a DbSnp)
   * @throws PgkbException wrapper for exceptions thrown during download and parsing
   */
  public static DbSnp getNcbiDbSnp(String rsid) throws PgkbException {
    String xml = downloadNcbiSnpXml(rsid);
    InputStream in = IOUtils.toInputStream(xml);
    XMLStreamReader xmlReader;
    try {
      XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
      // don't resolve external entities in downloaded XML
      xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      xmlReader = xmlInputFactory.createXMLStreamReader(in);
    } catch (XMLStreamException ex) {
      throw new PgkbException("Error streaming DbSNP XML", ex);
    }
    return DbSnpSource.parseRsElement(xmlReader);
  }

  /**
   * Grabs the race string for a variant annotation.
   *
   * @param prAware - anything that is PopulationRaceAware
   * @return a String descriptor of the race.
   */
  public static String getRaceString(PopulationRaceAware prAware) {
    // Order of precedence: OMB races, then mixed population, then custom race, then unknown. The
    // result is an empty string when none apply.
    if (prAware.getOmbRaces() != null && prAware.getOmbRaces().size() > 0) {
      return sf_commaJoiner.join(prAware.getOmbRaces());
    } else if (prAware.isMixedPopulation()) {
      return "Mixed Population";
    } else if (prAware.getCustomRace() != null) {
      return prAware.getCustomRace();
    } else if (prAware.isUnknownRace()) {
      return "Unknown";
    }
    return "";
  }
  /**
   * Grabs a VariantResourceLinks based on a VariantLocation.  The record must match exactly on RSID.
   * @param session a Hibernate Session
   * @param varLoc the VariantLocation to query for
   * @return a single VariantResourceLinks, or null if none or more than one matches
   */
  public static VariantResourceLinks lookupResourceLinks(Session session, VariantLocation varLoc) {
    VariantResourceLinks vrl = null;
    if (session != null && varLoc != null && varLoc.getRsId() != null) {
      vrl = lookupResourceLinks(session, varLoc.getRsId());
    }
    return vrl;
  }
  /**
   * Returns a VariantResourceLinks for the specified RSID.  This *should* only return a single value.
   * @param session a Hibernate Session
   * @param dbSnpId the RSID of the variant to search for
   * @return a single VariantResourceLinks, or null if none or more than one matches
   */
  public static VariantResourceLinks lookupResourceLinks(Session session, String dbSnpId) {
    VariantResourceLinks vrl = null;
    if (session != null && dbSnpId != null) {
      List rez = session.createQuery("from DbVariantResourceLinks vrl where vrl.dbSnpId=?")
        .setParameter(0, dbSnpId)
        .list();
      // Zero or several matches both return null.
      if (rez.size() == 1) {
        vrl = (VariantResourceLinks)rez.iterator().next();
      }
    }
    return vrl;
  }

  /**
   * Generates a UCSC URL that jumps directly to the passed VariantLocation.
   * @param location the VariantLocation to jump to
   * @return a String containing the full URL
   */
  public static String makeUcscUrlString(VariantLocation location) {
    String url = null;
    // A URL is built only with a positive position and a chromosome name; the resource id looks
    // like "chr9:1000".
    if (location != null && location.getGpPosition() > 0 && location.getChromosomeName() != null) {
      CrossReference cr = new CrossReference();
      cr.setResource(CrossReferenceResource.UCSC_GB);
      cr.setResourceId(location.getChromosomeName() + ":" + String.valueOf(location.getGpPosition()));
      url = CrossReferenceUtils.getUrl(cr);
    }
    return url;
  }
  /**
   * Generates a UCSC URL that jumps directly to the passed VariantResourceLinks.
   * @param link the VariantResourceLinks to jump to
   * @return a String containing the full URL
   */
  public static String makeUcscUrlString(VariantResourceLinks link) {
    String url = null;
    // Same rule as the VariantLocation form.
    if (link != null && link.getGpPosition() > 0 && link.getChromosomeName() != null) {
      CrossReference cr = new CrossReference();
      cr.setResource(CrossReferenceResource.UCSC_GB);
      cr.setResourceId(link.getChromosomeName() + ":" + String.valueOf(link.getGpPosition()));
      url = CrossReferenceUtils.getUrl(cr);
    }
    return url;
  }

  /**
   * Used when making up residue translation strings for display on the web site.
   * @param vrl a VariantResourceLinks to inspect
   * @return a single-residue translation (like TCT76ATT)
   */
  public static String makeResidueTranslation(VariantResourceLinks vrl) {
    StringBuilder sb = new StringBuilder();
    // Ref "Ala", var "Thr" and position 76 give "Ala76Thr". A non-positive position gives
    // "Ala>Thr". No ref gives "", and a ref without var gives just the ref.
    if (StringUtils.trimToNull(vrl.getRefAminoAcid()) != null) {
      sb.append(vrl.getRefAminoAcid());
      if (StringUtils.trimToNull(vrl.getVarAminoAcids()) != null) {
        if (vrl.getAminoAcidPosition() > 0)
          sb.append(vrl.getAminoAcidPosition());
        else
          sb.append(">");
        sb.append(vrl.getVarAminoAcids());
      }
    }
    return sb.toString();
  }

  /**
   * Given an dbSNP record, create a VariantResourceLinks record to match.
   * Does NOT save the record, caller is responsible for that.
   * 
   * @param session a Hibernate session.
   * @param dbsnp the dbSNP record to copy data from
   * @return a VariantResourceLinks with many fields populated
   * @throws PgkbException if the record can't be built
   */
  public static VariantResourceLinks makeVrlFromDbSnp(Session session, DbSnp dbsnp) throws PgkbException {
    // The record is built through the session but not saved; the caller saves it.
    VariantResourceLinks vrl = HibernateUtils.newInstance(session, DbVariantResourceLinks.class);
    vrl.setDbSnpId(dbsnp.getRsId());

    // Strand, as DbSnpSource writes it: the id of the Strand.
    if (StringUtils.equals(dbsnp.getStrand(), String.valueOf(Strand.PLUS.getId()))) {
      vrl.setStrand(Strand.PLUS);
    } else if (StringUtils.equals(dbsnp.getStrand(), String.valueOf(Strand.MINUS.getId()))) {
      vrl.setStrand(Strand.MINUS);
    }

    // Amino acid position.
    if (dbsnp.getAaPosition() != null) {
      // The amino acid position gets the same plus-one shift, so 75 from dbSNP is stored as 76.
      vrl.setAminoAcidPosition(Long.valueOf(dbsnp.getAaPosition()) + 1);
    }

    vrl.setProteinAccId(dbsnp.getProteinAcc());

    // dbSNP classes missing from the map become UNANNOTATED.
    vrl.setVariantType(sf_variantTypeMap.containsKey(dbsnp.getSnpClass()) ? sf_variantTypeMap.get(dbsnp.getSnpClass()) : VariantType.UNANNOTATED);

    // Prefixes the dbSNP chromosome, so "9" becomes "chr9", the form used for chromosome names
    // elsewhere.
    vrl.setChromosomeName("chr" + dbsnp.getChromosome());
    if (dbsnp.getGpPosition() != null) {
      // Stores dbSNP's position plus one, so 4999 becomes 5000. The gene lookup below uses this
      // shifted value, so it must stay after this line.
      vrl.setGpPosition(Long.valueOf(dbsnp.getGpPosition()) + 1);
    }

    // Go to 100bp.
    vrl.setFivePrimeFlank(StringUtils.substring(dbsnp.getSeq5(), -100));
    // Keeps at most the first 100 characters of the 3' flank, again the ones next to the variant.
    vrl.setThreePrimeFlank(StringUtils.substring(dbsnp.getSeq3(), 0, 100));

    vrl.setRefAllele(dbsnp.getRefAllele());
    vrl.setVarAlleles(dbsnp.getVarAlleles());
    vrl.setRefAminoAcid(dbsnp.getRefResidue());
    vrl.setVarAminoAcids(dbsnp.getVarResidues());

    // Every record built here is stamped with the dbSNP build from the properties bundle, not the
    // current GP build.
    vrl.setBuildVersion(sf_dbSnpBuild);


    List<String> geneIds = Lists.newArrayList();
    List<String> geneSymbols = Lists.newArrayList();
    Set<AccessionIdentifier> genes = GeneUtils.lookupAtPosition(session, vrl.getChromosomeName(), vrl.getGpPosition());
    if (genes != null) {
      for (AccessionIdentifier gene : genes) {
        geneIds.add(gene.getAccessionId());
        geneSymbols.add(gene.getSymbol());
      }
    }
    if (!geneIds.isEmpty()) {
      // Ids and symbols are joined with ';' in the same order, which getGenes relies on to pair
      // them back up by position.
      vrl.setGeneIds(Joiner.on(";").join(geneIds));
    }
    if (!geneSymbols.isEmpty()) {
      vrl.setGeneSymbols(Joiner.on(";").join(geneSymbols));
    }

    return vrl;
  }

  /**
   * Returns all rsids found within the specified range.
   * @param session the Hibernate Session to query
   * @param chromosomeName the chromosome name to query
   * @param gpStart the GP position to start the search
   * @param gpStop the GP position to stop the search
   * @return a Set containing rsids found within the specified range.
   * @throws PgkbException if parameter missing
   */
  public static Set<String> lookupVariants(Session session, String chromosomeName, Long gpStart, Long gpStop) throws PgkbException {
    Set<String> rsidsFound = null;
    // Throws when any argument is missing, so it never returns null.
    if (session != null && chromosomeName != null && gpStart != null && gpStop != null) {
      rsidsFound = Sets.newHashSet();
      // BETWEEN includes both ends, so 100 to 200 matches positions 100 and 200.
      List rez = session.createQuery("select vrl.dbSnpId from DbVariantResourceLinks vrl where vrl.chromosomeName=? and vrl.gpPosition between ? and ?")
        .setParameter(0, chromosomeName)
        .setParameter(1, gpStart)
        .setParameter(2, gpStop)
        .list();
      for (Object result : rez) {
        rsidsFound.add((String)result);
      }
    } else {
      throw new PgkbException("Missing argument for lookupVariants");
    }

    return rsidsFound;
  }

  /**
   * Query the database for a list of VariantLocations that are annotated with the passed accession identifier.
   *
   * @param session the Hibernate Session to query
   * @param accId the accession identifier, e.g. PA444298, to lookup
   * @return a Set of locations
   * @throws PgkbException if required parameter is missing
   */
  public static Set<VariantLocation> lookupAnnotationLocations(Session session, AccessionIdentifier accId) throws PgkbException {
    Set<VariantLocation> varLocs = Sets.newHashSet();

    if (accId == null) {
      throw new PgkbException("No accessionIdentifier specified");
    }

    Query query = null;
    switch (accId.getObjectType()) {
      case DRUG:
        query = session.createQuery("select va.location from DbBasicVariantAnnotation va join va.relatedDrugs d where d.accessionId=?")
          .setParameter(0, accId.getAccessionId());
        break;
      case DISEASE:
        // Diseases are matched by name on phenotype1, while drugs and genes match by accession id.
        query = session.createQuery("select va.location from DbVariantPhenotypeAnnotation va where va.phenotype1=?")
          .setParameter(0, accId.getName());
        break;
      case GENE:
        query = session.createQuery("select va.location from DbBasicVariantAnnotation va join va.location.genes g where g.accessionId=?")
          .setParameter(0, accId.getAccessionId());
        break;
      // Other object types run no query and return an empty set.
      default:

    }

    if (query != null) {
      List rez = query.list();
      for (Object result : rez) {
        varLocs.add((VariantLocation)result);
      }
    }

    return varLocs;
  }

  /**
   * Performs lookup for matching VariantLocations with the specified fingerprint.
   *
   * @param session the Hibernate Session
   * @param fingerprint the fingerprint String to query for
   * @return a Set of matching VariantLocations, possibly empty.
   */
  public static Set<VariantLocation> lookupByFingerprint(Session session, String fingerprint) {
    Set<VariantLocation> varLocs = Sets.newHashSet();
    // A blank fingerprint or null session gives an empty set without querying.
    if (session != null && !StringUtils.isBlank(fingerprint)) {
      List rez = session.createQuery("from DbVariantLocation vl where vl.fingerprint=?")
        .setParameter(0, fingerprint)
        .list();
      for (Object result : rez) {
        varLocs.add((VariantLocation)result);
      }
    }

    return varLocs;
  }
}
