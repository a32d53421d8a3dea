/*
 * Named genetic test mapped to the GeneticTests table, with GeneticTestId as its id column,
 * holding one cross reference and a sorted set of links. It tracks its own syncVersion and
 * approves through the basic-object helpers in ApproveUtils. approve copies the named fields, then
 * the approved cross reference, then the links.
 */
package org.dramevel.db;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.GeneticTest;
import org.dramevel.api.GeneticTestLink;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractNamedBasicObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.util.comparators.GeneticTestComparator;

@Entity
@Table(name = "GeneticTests")
@AttributeOverride(name = "id", column = @Column(name = "GeneticTestId"))
public class DbGeneticTest extends AbstractNamedBasicObject<GeneticTest>
    implements GeneticTest {
  private CrossReference m_testXref;
  private SortedSet<GeneticTestLink> m_testLinks;


  /**
   * Many tests may share one cross reference. PERSIST in the cascade lets a new cross reference be
   * saved along with the test.
   */
  @Override
  @ManyToOne(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "xrefId")
  public CrossReference getCrossReference() {
    return m_testXref;
  }

  @Override
  public void setCrossReference(CrossReference xref) {
    m_testXref = xref;
  }

  /**
   * This one-way mapping puts a non-null geneticTestId column on the link table. Cascade ALL with
   * orphanRemoval deletes a link once it leaves this set.
   */
  @Override
  @OneToMany(targetEntity = DbGeneticTestLink.class, cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
  @Cascade(org.hibernate.annotations.CascadeType.ALL)
  @JoinColumn(name = "geneticTestId", nullable = false)
  @Sort(type = SortType.NATURAL)
  @NotNull
  public SortedSet<GeneticTestLink> getLinks() {
    // The set is created on demand, so this getter never returns null and always satisfies
    // @NotNull.
    if (this.m_testLinks == null) {
      this.m_testLinks = new TreeSet<>();
    }
    return m_testLinks;
  }

  void setLinks(SortedSet<GeneticTestLink> links) {
    m_testLinks = links;
  }

  @Override
  public void addLink(GeneticTestLink link) {
    // A null link is ignored.
    if (link != null) {
      if (this.m_testLinks == null) {
        this.m_testLinks = new TreeSet<>();
      }
      this.m_testLinks.add(link);
    }
  }

  @Override
  public void removeLink(GeneticTestLink link) {
    if ((link != null) && (this.m_testLinks != null)) {
      this.m_testLinks.remove(link);
    }
  }

  @Override
  public void removeAllLinks() {
    if (this.m_testLinks != null) {
      this.m_testLinks.clear();
    }
  }


  static {
    ObjectType.GENETIC_TEST.setClasses(GeneticTest.class, DbGeneticTest.class);
  }


  /**
   * -1 means this test has never been synced. approve compares it with getVersion, so a test at
   * version 0 and syncVersion -1 counts as out of date.
   */
  private int m_syncVersion = -1;

  @Override
  @Column(name = "syncVersion")
  public int getSyncVersion() {
    return m_syncVersion;
  }

  @Override
  public void setSyncVersion(int version) {
    m_syncVersion = version;
  }

  @Override
  public GeneticTest approve(ApprovalContext context) throws PgkbException {
    if (!context.isApprovable(this)) {
      // When approval is not allowed, the live object is returned as it stands.
      return context.getLiveBasicObject(this);
    }
    GeneticTest liveTest = context.getLiveBasicObject(this, DbGeneticTest.class);
    if (liveTest.getSyncVersion() == getVersion()) {
      return liveTest;
    }
    ApproveUtils.doNamedBasicApprove(context, this, liveTest);

    // The live test gets the context's approved counterpart of the cross reference, not this
    // object's own reference.
    liveTest.setCrossReference(context.getApprovedBasicObject(getCrossReference(), CrossReference.class));

    // The helper finds the links by the property name "links", which must match the getLinks
    // property.
    ApproveUtils.approveBasicObjectCollection(context, this, liveTest, "links", GeneticTestLink.class);

    return liveTest;
  }

  /**
   * Ordering is delegated to GeneticTestComparator, so any change there changes how sorted sets of
   * tests order and de-duplicate them.
   */
  @Override
  public int compareTo(GeneticTest o) {
    return GeneticTestComparator.getComparator().compare(this, o);
  }
}
