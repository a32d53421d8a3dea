package org.dramevel.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.Chromosome;
import org.dramevel.api.CytogeneticBand;
import org.dramevel.api.Gene;
import org.dramevel.api.Haplotype;
import org.dramevel.api.HaplotypeAllele;
import org.dramevel.api.Strand;
import org.dramevel.db.DbCytogeneticBand;
import org.dramevel.dictionary.gene.db.DbNcbiGeneInfo;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.parser.CSVWriter;
import org.dramevel.util.parser.NcbiGeneXmlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions dealing with gene items.
 *
 */
public class GeneUtils {
  /**
   * Loggers and constants are shared by all static helpers; the class keeps no per-call state.
   */
  private static final Logger sf_logger = LoggerFactory.getLogger(GeneUtils.class);
  public static final String HUMAN_TAXON = "9606";
  /**
   * The number of bases 5' of the gene start that we fill in when there are unknowns.
   */
  public final static int FIVE_PRIME_BUFFER = 10000;
  /**
   * The number of bases 3' of the gene end that we fill in when there are unknowns.
   */
  public final static int THREE_PRIME_BUFFER = 3000;
  private static final String sf_ncbiAddress = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=gene&report=XML&retmode=XML&id=";

  /**
   * Finds genes in the database by cross-reference resource and its identifier.
   *
   * @param session current session
   * @param xrefRes the resource to search with
   * @param id      the ID to find
   * @return a list of genes, if found
   * @throws PgkbException if there was a problem querying the database
   */
  public static List<Gene> getGenesFromXref(Session session, CrossReferenceResource xrefRes, String id)
      throws PgkbException {
    return session.createQuery("select gene from DbGene gene "
        + "join gene.crossReferences xref "
        + "where xref.resource=? and xref.resourceId=?")
        .setParameter(0, xrefRes)
        .setString(1, id)
        .list();
  }

  /**
   * Finds a gene in the database by cross-reference resource and its identifier.
   *
   * @param session current session
   * @param xrefRes the resource to search with
   * @param id      the ID to find
   * @return the gene, if found, otherwise null
   * @throws MultipleResultsException if more than one gene was found
   * @throws PgkbException if there was a problem querying the database
   */
  public static Gene getGeneFromXref(Session session, CrossReferenceResource xrefRes, String id)
      throws MultipleResultsException, PgkbException {
    List<Gene> genes = getGenesFromXref(session, xrefRes, id);
    if (genes != null && !genes.isEmpty()) {
      if (genes.size() > 1) {
        throw new MultipleResultsException("More than one gene found for " + xrefRes + ":" + id);
      }
      return genes.iterator().next();
    }
    return null;
  }

  public static List<Gene> getGenesFromXrefName(Session session, CrossReferenceResource xrefRes, String name)
      throws PgkbException {
    return session.createQuery("select gene from DbGene gene "
        + "join gene.crossReferences xref "
        + "where xref.resource=? and xref.name=?")
        .setParameter(0, xrefRes)
        .setString(1, name)
        .list();
  }

  /**
   * Removes all xrefs from a particular gene.
   *
   * @param gene     the gene in question
   * @param resource the resource to remove
   * @return the number of xrefs removed
   */
  public static int removeXrefsFrom(Gene gene, CrossReferenceResource resource) {
    // Matches are collected first and removed afterwards, so the gene's collection is not changed
    // while it is iterated.
    Set<CrossReference> dropXrefs = Sets.newHashSet();
    if (gene.getCrossReferences() != null) {
      for (CrossReference cr : gene.getCrossReferences()) {
        // Resources are matched by identity, not equals().
        if (cr.getResource() == resource) {
          dropXrefs.add(cr);
        }
      }
    }
    for (CrossReference dropXref : dropXrefs) {
      gene.removeCrossReference(dropXref);
    }
    return dropXrefs.size();
  }

  /**
   * Finds the earliest start position between two genes, unless one is not set. In which case it
   * returns the other.
   *
   * @param geneA one gene
   * @param geneB another gene
   * @return the earliest start position, or the lesser of the two if neither are set
   */
  public static long findMinStart(Gene geneA, Gene geneB) {
    long startPos;
    // An unset start is zero or negative. A=0 with B=500 gives 500; if both are unset the smaller
    // unset value is returned.
    if ((geneA.getGpStartPosition() <= 0) && (geneB.getGpStartPosition() > 0)) {
      startPos = geneB.getGpStartPosition();
    } else if ((geneA.getGpStartPosition() > 0) && (geneB.getGpStartPosition() <= 0)) {
      startPos = geneA.getGpStartPosition();
    } else {
      startPos = Math.min(geneA.getGpStartPosition(), geneB.getGpStartPosition());
    }
    return startPos;
  }

  /**
   * Finds the maximum stop position between two genes, unless one is not set. In which case it
   * returns the other.
   *
   * @param geneA one gene
   * @param geneB another gene
   * @return the maximum stop position, or the greater of the two if neither are set
   */
  public static long findMaxStop(Gene geneA, Gene geneB) {
    long stopPos;
    // As in findMinStart, a stop of zero or below counts as unset. A=0 with B=900 gives 900.
    if ((geneA.getGpStopPosition() <= 0) && (geneB.getGpStopPosition() > 0)) {
      stopPos = geneB.getGpStopPosition();
    } else if ((geneA.getGpStopPosition() > 0) && (geneB.getGpStopPosition() <= 0)) {
      stopPos = geneA.getGpStopPosition();
    } else {
      stopPos = Math.max(geneA.getGpStopPosition(), geneB.getGpStopPosition());
    }
    return stopPos;
  }

  /**
   * Looks up a {@link org.dramevel.api.CytogeneticBand} by a chromosome position.
   *
   * @param session  current session
   * @param chromoId the chromosome id
   * @param position the chromosome position to look up
   * @return the {@link org.dramevel.api.CytogeneticBand} that contains the position, if found
   * @throws PgkbException if there was a problem querying the database or the position was not found or the position was found in more than one band
   */
  public static CytogeneticBand lookupCytoband(Session session, String chromoId, Long position) throws PgkbException {
    List results = session.createQuery("from DbCytogeneticBand cb " +
        "where cb.chromosome.accessionId=? " +
        "and ? between cb.gpStartPosition and cb.gpStopPosition")
        .setString(0, chromoId)
        .setLong(1, position)
        .list();
    // Zero matches and several overlapping bands both end in ResourceNotFoundException.
    if (results.size() == 1) {
      return (DbCytogeneticBand)results.get(0);
    }
    throw new ResourceNotFoundException("Couldn't find cytoBand for " + chromoId + ":" + position);
  }

  /**
   * Creates a haplotype matrix in CSV format.
   *
   * @param session   current session
   * @param gene      the gene to print haplotypes for
   * @param seperator the CSV seperator to use
   * @return the haplotype matrix
   * @throws PgkbException if there was a problem querying the database
   */
  public static String makeHaplotypeCsv(Session session, AccessionIdentifier gene, char seperator) throws PgkbException {
    // A null gene or session returns null instead of a CSV.
    if (gene != null && session != null) {
      Writer writer = new StringWriter();

      // Columns are variant fingerprints in sorted order, and rows follow Haplotype's natural
      // ordering. Haplotypes that compare equal collapse into one row.
      SortedSet<String> m_columns = Sets.newTreeSet();
      SortedSet<Haplotype> m_rows = Sets.newTreeSet();
      Map<String, String> m_cells = Maps.newHashMap();
      Set<String> m_tagSnps = Sets.newHashSet();

      List rez = session.createQuery("from DbHaplotype h " +
          "where h.gene.accessionId=?")
          .setParameter(0, gene.getAccessionId())
          .list();

      for (Object result : rez) {
        Haplotype hap = (Haplotype)result;
        String rowHeader = StringUtils.trim(hap.getName());
        m_rows.add(hap);

        for (HaplotypeAllele hapAllele : hap.getAlleles()) {
          String colHeader = hapAllele.getLocation().getFingerprint().trim();
          m_columns.add(colHeader);
          // Cells are keyed by trimmed haplotype name plus fingerprint. The lookup below has to
          // build the same key.
          m_cells.put(rowHeader + colHeader, hapAllele.getAllele());
          if (hapAllele.isTagSnp()) {
            m_tagSnps.add(rowHeader + colHeader);
          }
        }
      }

      // Append [tag] to the end of tag SNPs
      CSVWriter csvWriter = new CSVWriter(writer);
      // The extra column is the leading haplotype name column.
      csvWriter.setNumColumns(m_columns.size() + 1);
      csvWriter.setFieldDelimiter(seperator);

      try {
        csvWriter.writeCell("haplotype");
        for (String column : m_columns) {
          csvWriter.writeCell(column);
        }

        for (Haplotype haplotype : m_rows) {
          String hapName = haplotype.getName();
          if (haplotype.isGeneDeletion()) {
            // Only the displayed name gets the deletion marker. The cell key still uses the plain
            // name.
            hapName += " [gene deletion]";
          }
          csvWriter.writeCell(hapName);

          for (String column : m_columns) {
            String key = StringUtils.trim(haplotype.getName()) + column;
            // A haplotype with no allele at a column yields a null cell.
            String contents = m_cells.get(key);
            if (m_tagSnps.contains(key)) {
              contents = contents + " [tag]";
            }
            csvWriter.writeCell(contents);
          }
        }
      } catch (IOException ex) {
        // The writer targets memory, so I/O errors come only from the CSV writer and are rethrown
        // as PgkbException.
        throw new PgkbException("Error writing to CSV", ex);
      }
      return writer.toString();
    }
    return null;
  }

  /**
   * Looks up any gene found at a particular position.
   *
   * @param session current session
   * @param chrName the chromosome to look on
   * @param position the position to check
   * @return any genes found at that position
   */
  public static Set<AccessionIdentifier> lookupAtPosition(Session session, String chrName, Long position) {
    Set<AccessionIdentifier> genes = Sets.newHashSet();
    // A null argument or a position of zero or below returns an empty set, never null.
    if (session != null && chrName != null && position != null && position > 0L) {
      List rez = session.createQuery("from DbGene g " +
          "where g.chromosome.name=? " +
          "and ? between g.gpStartPosition " +
          "and g.gpStopPosition")
          .setParameter(0, chrName)
          .setParameter(1, position)
          .list();

      for (Object result : rez) {
        genes.add((Gene)result);
      }
    }
    return genes;
  }

  /**
   * Sets the gene borders based on the strand.
   *
   * @param gene the gene to set
   * @param strand the strand the gene is on
   * @param start the start position
   * @param stop the stop
   */
  public static void setGeneBorders(Gene gene, Strand strand, Long start, Long stop) {
    if (strand == Strand.PLUS) {
      // On the plus strand 5' lies before start, so start 50000 and stop 60000 become
      // 40000..63000.
      gene.setGpStartPosition(start - FIVE_PRIME_BUFFER);
      gene.setGpStopPosition(stop + THREE_PRIME_BUFFER);
    } else {
      // On any other strand the buffers swap ends, so 50000..60000 becomes 47000..70000.
      gene.setGpStartPosition(start - THREE_PRIME_BUFFER);
      gene.setGpStopPosition(stop + FIVE_PRIME_BUFFER);
    }
    // The unpadded NCBI coordinates are kept alongside the padded borders.
    gene.setOriginalGpStartPosition(start);
    gene.setOriginalGpStopPosition(stop);
  }

  /**
   * Checks if a gene has haplotypes associated with it.
   *
   * @param session current session
   * @param geneId the gene to check
   * @return true if haplotypes exist, false otherwise
   */
  public static boolean hasHaplotypes(Session session, String geneId) {
    // The count query always returns exactly one Long row, so the result can be compared directly.
    return (Long)session.createQuery("select count(h.accessionId) from DbHaplotype h " +
        "where h.gene.accessionId = ?")
        .setString(0, geneId)
        .uniqueResult() > 0L;
  }

  /**
   * Downloads an XML record from NCBI.
   *
   * @param id the ID to download
   * @return the downloaded XML
   * @throws PgkbException if a problem occurred downloading the record
   */
  public static String downloadNcbiXml(String id) throws PgkbException {

    String xml = null;
    InputStream ncbiIn = null;
    try {
      // The id is appended to the query string as given.
      URL ncbiUrl = new URL(sf_ncbiAddress + id);
      URLConnection ncbiConn = ncbiUrl.openConnection();
      ncbiIn = ncbiConn.getInputStream();
      StringWriter copyWriter = new StringWriter();
      IOUtils.copy(ncbiIn, copyWriter);
      xml = copyWriter.toString();
      // Each backslash-escaped quote (\") in the response becomes a plain quote.
      xml = xml.replaceAll("\\\\\"", "\"");
    } catch (IOException ex) {
      throw new PgkbException("Error doing network I/O for NCBI reqeust", ex);
    } finally {
      // Runs on success and failure. The stream may still be null if the connection failed before
      // opening.
      IOUtils.closeQuietly(ncbiIn);
    }
    return xml;
  }

  /**
   * Updates a particular gene with information found in its NCBI record entry. Updated fields are
   * associated chromosome, gene start/stop position, gene symbol and Entrez Gene ID.  Genes
   * that are discontinued at NCBI or have no Entrez Gene xref are flagged for removal.
   *
   * @param session current session
   * @param gene the gene to update
   * @return if the update was successful
   * @throws org.dramevel.exception.PgkbException if something went wrong
   */
  public static boolean updateFromNcbi(Session session, Gene gene) throws PgkbException {
    // Every Entrez Gene xref is refreshed in turn; a discontinued one returns false at once,
    // leaving changes from earlier xrefs on the gene.
    Set<CrossReference> xrefs = CrossReferenceUtils.getFromResource(gene, CrossReferenceResource.ENTREZ_GENE);
    if (xrefs != null && !xrefs.isEmpty()) {
      for (CrossReference xref : xrefs) {
        String xml = GeneUtils.downloadNcbiXml(xref.getResourceId());
        // A blank download or an unparsable record is skipped without changing the result, so the
        // method can still return true.
        if (!StringUtils.isBlank(xml)) {
          NcbiGeneXmlParser parser = new NcbiGeneXmlParser();
          DbNcbiGeneInfo geneInfo = parser.parseNcbiGene(xml);
          if (geneInfo != null) {
            if (StringUtils.isNotBlank(geneInfo.getTrackStatus()) && geneInfo.getTrackStatus().equals("discontinued")){
              sf_logger.warn("Gene is discontinued, should be REMOVED:\nREMOVE:" + gene.getAccessionId());
              return false;
            }

            if (StringUtils.isNotBlank(geneInfo.getChromosome())) {
              // NCBI gives a bare chromosome name, so "chr" is prepended to match the stored
              // chromosome names.
              Chromosome chr = ChromosomeUtils.lookupChromosomeByName(session, "chr" + geneInfo.getChromosome());
              gene.setChromosome(chr);
              sf_logger.debug("updated chr for: " + gene.getAccessionId());

              // Borders change only when strand, from and to are all present.
              if (geneInfo.getStrand() != null
                  && geneInfo.getGenomicFrom() != null
                  && geneInfo.getGenomicTo() != null) {
                setGeneBorders(gene, geneInfo.getStrand(), geneInfo.getGenomicFrom(), geneInfo.getGenomicTo());
                sf_logger.debug("updated gene borders for: " + gene.getAccessionId());
              }
            } else {
              sf_logger.warn("No chromosome found for " + gene);
              SortedSet related = ConnectionUtil.findRelatedAccIds(session, gene);
              if (related != null && related.size() > 0) sf_logger.warn(related.size() + " connections found");
            }

            // The xref is replaced only when NCBI reports a different gene ID.
            if (geneInfo.getGeneId() != null && !StringUtils.equals(geneInfo.getGeneId().toString(), xref.getResourceId())) {
              gene.removeCrossReference(xref);
              CrossReference newXref = CrossReferenceUtils.createXref(session, CrossReferenceResource.ENTREZ_GENE,
                  geneInfo.getGeneId().toString());
              gene.addCrossReference(newXref);
              sf_logger.debug("updated NCBI xref for: " + gene.getAccessionId());

              // The symbol is refreshed only inside this branch, so a gene whose ID already
              // matches keeps its symbol.
              if (StringUtils.isNotBlank(geneInfo.getSymbol())) {
                String oldSymbol = gene.getSymbol();
                gene.setSymbol(geneInfo.getSymbol());
                sf_logger.debug("updated symbol for: " + gene.getAccessionId() + " " + oldSymbol + ">" + geneInfo.getSymbol());
              }
            }
          }
        }
      }
    } else {
      // A gene with no Entrez Gene xref is only logged and reported as false; nothing is deleted
      // here.
      sf_logger.warn("No NCBI xref, should be REMOVED: \nREMOVE:" + gene.getAccessionId());
      return false;
    }
    return true;
  }
}
