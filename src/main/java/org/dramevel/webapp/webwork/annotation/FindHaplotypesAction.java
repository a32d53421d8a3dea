package org.dramevel.webapp.webwork.annotation;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.model.VariantLocationType;
import org.dramevel.util.JsonUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action class for returning a list of valid haplotypes.
 * For haplotypes that are stored as a new variant with multiple genotypes, we need to split them into multiple haplotypes to reflect
 * what makes sense as a real haplotype.
 *
 *
 */
public class FindHaplotypesAction extends BasicAction implements HibernateAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(FindHaplotypesAction.class);
  /**
   * findAllHaplotypes keeps up to MAX_SIZE_LIST + 1 names, because the counter is compared before
   * it is incremented. With 150 names, 101 are kept and the list is flagged too long. With exactly
   * 101 names, all are kept and no flag is set.
   */
  private static final int MAX_SIZE_LIST = 100;

  /**
   * The default prefix is "*". It is replaced only when the first annotation's genotype does not
   * start with it.
   */
  private String m_haplotypeNamePrefix = "*";
  private String m_haploGeneSymbol;
  private SortedSet<String> m_haplotypes;

  /**
   * Flag to indicate if the list is too long.
   */
  private boolean m_haplotypeListTooLong = false;

  public void setHaploGeneSymbol(String value) {
    if (StringUtils.trimToNull(value) != null) {
      m_haploGeneSymbol = StringUtils.trimToNull(value).toUpperCase();
    }
  }

  /**
   * Getting a list of haplotype names.
   *
   * @return a JSON Array of Strings, which contains the haplotype names; can be an empty array.
   */
  public String ajaxGet() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("in ajaxGet()... haploGeneSymbol: " + m_haploGeneSymbol);
    }

    try {
      findHaplotypesFromVarAnn(m_haploGeneSymbol);
      String results = toJson();
      setAjaxResult(results);
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Find the haplotype names from variant annotations.
   * This method will populate m_haplotypes
   */
  private void findHaplotypesFromVarAnn(String geneSymbol) {
    final Query query = getHibernateSession().createQuery("select va from DbBasicVariantAnnotation va join va.location.genes g" +
        " where va.location.type=? and g.symbol = ?");
    query.setParameter(0, VariantLocationType.HAPLOTYPE);
    query.setString(1, geneSymbol);
    final List<String> rez = query.list();

    // With no annotations m_haplotypes stays null, and toJson writes an empty array.
    if (rez != null && !rez.isEmpty()) {
      m_haplotypes = Sets.newTreeSet();
      boolean isFirst = true;
      for (Object o : rez) {
        final BasicVariantAnnotation va = (BasicVariantAnnotation) o;
        final String alleleGenotype = va.getAlleleGenotype();

        // Only the first row decides the prefix, and later rows reuse it. A first character that
        // is a digit makes the prefix null.
        if (isFirst && !alleleGenotype.startsWith(m_haplotypeNamePrefix)) {
          m_haplotypeNamePrefix = findHaplotypeNamePrefix(alleleGenotype);
        }

        // Uses the last occurrence of the prefix. An index above 1 means the prefix repeats later
        // in the genotype, so the genotype is split there: "*1*2" gives index 2, "*1" and "*2".
        // "*1" gives index 0 and stays whole. A missing prefix gives -1 and also stays whole.
        final int index = m_haplotypeNamePrefix == null ? -1 : alleleGenotype.lastIndexOf(m_haplotypeNamePrefix);
        //single haplotype if prefix is not defined
        //single haplotype if the index <= 1 and we don't need to further break down this variant genotype
        if (m_haplotypeNamePrefix == null || index <= 1) {
          m_haplotypes.add(alleleGenotype);
        } else {//this genotype might contain 2 different haplotypes
          m_haplotypes.add(alleleGenotype.substring(0, index));
          m_haplotypes.add(alleleGenotype.substring(index));
        }

        if (isFirst) {
          isFirst = false;
        }
      }
    }
  }

  /**
   * Retrieve all haplotypes from table HAPLOTYPES.
   * Populate m_haplotypes and m_haplotypeListTooLong
   *
   * @param session a Hibernate session for database connection
   * @param geneSymbol gene symbol
   */
  public void findAllHaplotypes(final Session session, String geneSymbol) {
    int counter = 0;
    final Query haplotypeQuery = session.createQuery("select h.name from DbHaplotype h where h.gene.symbol = ?");
    haplotypeQuery.setString(0, geneSymbol);
    final List<String> rez = haplotypeQuery.list();
    if (rez != null && !rez.isEmpty()) {
      m_haplotypes = Sets.newTreeSet();
      for (String name : rez) {
        if (counter++ > MAX_SIZE_LIST) {//reaching the maximum allowed
          m_haplotypeListTooLong = true;
          break;//stop adding the name
        } else {
          m_haplotypes.add(name);
        }
      }
    }
  }

  /**
   * Return json array value containing the potential functional haplotypes available for the gene.
   *
   * @return json array value containing the potential functional haplotypes available for the gene.
   * @throws IOException if error encountered
   */
  private String toJson() throws IOException {
    final StringWriter writer = new StringWriter();
    JsonGenerator jg = null;
    try {
      jg = JsonUtils.FACTORY.createJsonGenerator(writer);
      jg.writeStartObject();
      jg.writeFieldName("haplotypes");
      jg.writeStartArray();
      if (m_haplotypes != null && !m_haplotypes.isEmpty()) {
        for (String haplo : m_haplotypes) {
          jg.writeString(haplo);
        }
      }
      jg.writeEndArray();
      jg.writeEndObject();
    } finally {
      // The generator is closed before the writer is read, so buffered output is flushed into it.
      Closeables.closeQuietly(jg);
    }
    return writer.toString();
  }

  public static final Pattern sf_digitPattern = Pattern.compile("[0-9]");

  /**
   * Return the prefix of the nomenclature, such as "*". Return null when there is no prefix, such as rsId
   *
   * @param firstHaplotypeName One haplotype name
   * @return typically a letter or letters prefixing the haplotype name
   */
  @Nullable
  public static String findHaplotypeNamePrefix(@NonNull String firstHaplotypeName) {
    // Only the first character is checked, so the name must be non-empty. "*4" gives "*" and "2A"
    // gives null.
    String haplotypeNamePrefix = firstHaplotypeName.substring(0, 1);
    final Matcher matcher = sf_digitPattern.matcher(haplotypeNamePrefix);
    if (matcher.matches()) {
      haplotypeNamePrefix = null;//set to null when it's digit
    }

    return haplotypeNamePrefix;
  }


}
