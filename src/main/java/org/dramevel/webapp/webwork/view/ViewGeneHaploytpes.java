package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.opensymphony.xwork.Action;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.Gene;
import org.dramevel.api.Haplotype;
import org.dramevel.api.HaplotypeAllele;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.xwork.HibernateAware;

/**
 * Action that collects Haploytpe data and arranges in a table.
 * 1) Haplotype to Allele map, with column & row headers sorted
 * 2) Set of tag SNP cells
 */
public class ViewGeneHaploytpes extends AbstractViewAction<Gene> implements HibernateAware {

  /**
   * Columns are fingerprint strings in alphabetical order.
   */
  private SortedSet<String> m_columns = Sets.newTreeSet();
  private SortedSet<Haplotype> m_rows = Sets.newTreeSet();
  private Map<String, String> m_cells = Maps.newHashMap();
  private Set<String> m_tagSnps = Sets.newHashSet();

  private String m_objId;
  private AccessionIdentifier m_obj;

  /**
   * Constructor
   */
  public ViewGeneHaploytpes() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String execute() throws PgkbException {
    // Session.load expects the row to exist. An unknown m_objId raises an exception instead of
    // returning null, and execute() does not catch it.
    m_obj = (DbAccessionIdentifier)getHibernateSession().load(DbAccessionIdentifier.class, m_objId);
    setRequestAttribute("myObj", m_obj);
    List rez = getHibernateSession().createQuery("from DbHaplotype h where h.gene.accessionId=?")
        .setParameter(0, m_obj.getAccessionId())
        .list();
    for (Object result : rez) {
      Haplotype hap = (Haplotype)result;
      String rowHeader = StringUtils.trim(hap.getName());
      m_rows.add(hap);
      for (HaplotypeAllele hapAllele : hap.getAlleles()) {
        // Unlike StringUtils.trim used for the name, String.trim throws on a null fingerprint.
        String colHeader = hapAllele.getLocation().getFingerprint().trim(); // remove leading and trailing whitespace
        m_columns.add(colHeader);
        // Key is name followed directly by fingerprint, for example "*1" and "rs123" giving
        // "*1rs123". Duplicate keys keep the last allele.
        m_cells.put(rowHeader + colHeader, hapAllele.getAllele());
        if (hapAllele.isTagSnp()) {
          m_tagSnps.add(rowHeader + colHeader);
        }
      }
    }

    return Action.SUCCESS;
  }

  /**
   * Getter for columns
   *
   * @return columns.
   */
  public SortedSet<String> getColumns() {
    return m_columns;
  }

  /**
   * Getter for rows
   *
   * @return rows.
   */
  public SortedSet<Haplotype> getRows() {
    return m_rows;
  }

  /**
   * Returns the Cells map, for use with getRows() and getColumns()
   *
   * @return dictionary of id -> allele, where id is the haplotype name followed by the location fingerprint.
   */
  public Map<String, String> getCells() {
    return m_cells;
  }

  /**
   * Must be set before execute() runs.
   */
  public void setObjId(String objId) {
    m_objId = objId;
  }

  public Set<String> getTagSnps() {
    return m_tagSnps;
  }
}
