/*
 * Holds a persisted pairing of one allele string with one phenotype string, with a shortened
 * allele form for display, an ordering and approval into a live copy. Instances are compared by
 * allele, then phenotype, then the shared basic-object comparator. approve() looks up the live
 * counterpart through the ApprovalContext and copies allele and phenotype onto it unless its sync
 * version already equals this object's version.
 */
package org.dramevel.db.annotation;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.annotation.AllelePhenotype;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.comparators.BasicObjectComparator;

/**
 * An allele paired with a phenotype.
 * Just allele + phenotype.
 * For example:
 * <ul>
 *  <li>allele: CYP1A2*4 (a.k.a. CYP1A2*1B)</li>
 *  <li>phenotype: lower activity</li>
 * </ul>
 *
 */
@Entity
@Table(name = "AllelePhenotypes")
@AttributeOverride(name = "id", column = @Column(name = "allelePhenotypeId"))
public class DbAllelePhenotype extends AbstractBasicObject implements AllelePhenotype {
  private static final Integer OK_ALLELE_LENGTH = 5;
  private static final Integer TRIM_ALLELE_TO_LEGTH = 4;
  private String m_allele;
  private String m_phenotype;
  private Date m_lastUpdated;


  @Column(name = "allele")
  @NotNull
  @Override
  public String getAllele() {
    return m_allele;
  }

  @Override
  public void setAllele(String allele) {
    m_allele = allele;
  }

  @Transient
  public String getAlleleDisplay() {
    if (StringUtils.isBlank(getAllele())) {
      return "";
    }
    // Strings of up to 11 characters are shown whole; longer ones are condensed part by part even
    // when they contain no slash.
    if (getAllele().length() <= 1 + OK_ALLELE_LENGTH * 2) {
      return getAllele();
    }

    Iterable<String> allelesIt = Splitter.on("/").split(getAllele());
    List<String> condensedAllelesList = Lists.newArrayList();
    for (String allele : allelesIt) {
      // Each slash-separated part longer than 5 characters keeps its first 4 characters plus
      // "...", so "CYP1A2*1F/CYP1A2*4" (18 characters) becomes "CYP1.../CYP1...".
      if (allele.length() > OK_ALLELE_LENGTH) {
        condensedAllelesList.add(allele.substring(0, TRIM_ALLELE_TO_LEGTH) + "...");
      } else {
        condensedAllelesList.add(allele);
      }
    }
    return Joiner.on("/").join(condensedAllelesList);

  }

  @Column(name = "phenotype")
  @NotNull
  @Override
  public String getPhenotype() {
    return m_phenotype;
  }

  @Override
  public void setPhenotype(String phenotype) {
    m_phenotype = phenotype;
  }

  @Override
  public int compareTo(AllelePhenotype o) {
    int rez;
    // Allele order decides first, then phenotype; only full ties fall through to the basic-object
    // comparator, so equal pairs still get a definite order.
    rez = ComparatorUtils.compare(m_allele, o.getAllele());
    if (rez != 0) {
      return rez;
    }
    rez = ComparatorUtils.compare(m_phenotype, o.getPhenotype());
    if (rez != 0) {
      return rez;
    }
    return BasicObjectComparator.getComparator().compare(this, o);
  }

  @Column(name = "lastUpdated")
  @Override
  public Date getLastUpdated() {
    return m_lastUpdated;
  }

  public void setLastUpdated(Date lastUpdated) {
    m_lastUpdated = lastUpdated;
  }

  /**
   * Starts at -1 until set; approve() compares the live copy's value with getVersion() to skip
   * copying.
   */
  private int m_syncVersion = -1;

  @Override
  public int getSyncVersion() {
    return m_syncVersion;
  }

  @Override
  public void setSyncVersion(int version) {
    m_syncVersion = version;
  }

  @Override
  public AllelePhenotype approve(ApprovalContext context) throws PgkbException {
    // An object that is not approvable yields its existing live object unchanged.
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }
    AllelePhenotype liveAllPhe = context.getLiveBasicObject(this, DbAllelePhenotype.class);
    // Matching versions mean the live copy already holds this version's data, so nothing is copied
    // again.
    if (liveAllPhe.getSyncVersion() == getVersion()) {
      // live copy is already synced with this version
      return liveAllPhe;
    }

    // The shared basic approval runs before the allele and phenotype are copied onto the live
    // copy.
    ApproveUtils.doBasicApprove(context, this, liveAllPhe);

    liveAllPhe.setAllele(getAllele());
    liveAllPhe.setPhenotype(getPhenotype());

    return liveAllPhe;
  }
}
