/*
 * Updates a gene's gp start and stop positions and reports which genes on the same chromosome
 * overlap the gene's range. prepare queries the overlapping genes into m_overlappingGenes and
 * builds a locale number formatter. validate requires a developer and allows the range only to
 * widen. execute compares the overlaps with the ids the form said overlapped before, marks new and
 * removed genes for the view, then commits. formatNumber depends on prepare, and
 * isNew/isRemovedOverlappingGene depend on execute.
 */
package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.opensymphony.xwork.ModelDriven;
import com.opensymphony.xwork.Preparable;

import java.text.NumberFormat;
import java.util.List;
import java.util.SortedSet;

import org.hibernate.Session;
import org.dramevel.api.Gene;
import org.dramevel.db.DbGene;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.ObjectType;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.HibernateAware;

public class UpdateGeneGpPositionsAction 
    extends AbstractUpdateObjectAction<Gene>
    implements HibernateAware, Preparable, ModelDriven, Cancellable
{
  private NumberFormat m_numberFormatter;
  private List<String> m_existingOverlappingGeneIds;
  /**
   * A TreeSet keeps genes in their natural order and drops any gene that compares equal to one
   * already present.
   */
  private SortedSet<Gene> m_overlappingGenes = Sets.newTreeSet();
  private List<Gene> m_removedOverlappingGenes;
  private List<Gene> m_newOverlappingGenes;
  
  @Override
  public String getObjCls()
  {
    return ObjectType.GENE.getShortName();
  }

  @Override
  public Object getModel() 
  {
    return getObject();
  }
  
  public void setExistingOverlappingGeneId(List<String> existingGeneId) 
  {
    m_existingOverlappingGeneIds = existingGeneId;
  }
  
  public SortedSet<Gene> getOverlappingGenes() 
  {
    return m_overlappingGenes;
  }

  /**
   * Returns false until execute has built the list.
   */
  public boolean isNewOverlappingGene(Gene gene) 
  {
    return m_newOverlappingGenes != null && m_newOverlappingGenes.contains(gene);
  }
  
  public boolean isRemovedOverlappingGene(Gene gene)
  {
    return m_removedOverlappingGenes != null && m_removedOverlappingGenes.contains(gene);
  }
  
  /**
   * m_numberFormatter is only set at the end of a successful prepare.
   */
  public String formatNumber(long number) 
  {
    return m_numberFormatter.format(number);
  }
  
  public void validate()
  {
    if (!isUserIsDeveloper())
    {
      addActionError(getText("err.privs"));
    }
    Gene gene = getObject();
    // The start may only move down and the stop only up. With an original start of 1000, 900
    // passes and 1200 is rejected.
    if (gene.getGpStartPosition() > gene.getOriginalGpStartPosition())
    {
      addFieldError("gpStartPosition", getText("err.gpStartPosition.tooHigh"));
    }
    if (gene.getGpStopPosition() < gene.getOriginalGpStopPosition())
    {
      addFieldError("gpStopPosition", getText("err.gpStopPosition.tooLow"));
    }
  }

  public void prepare()
  {
    Session session = getHibernateSession();
    try
    {
      Gene gene = this.getObject();
      // Three inclusive clauses: the gene starts inside the range, stops inside it, or spans all
      // of it. For a range of 100–200, a gene at 50–300 matches only the third clause.
      List rez = session.createQuery("from DbGene gene where gene.chromosome.accessionId=?" +
          " and ((gene.gpStartPosition >= ? and gene.gpStartPosition <= ?)" +
            " or (gene.gpStopPosition >= ? and gene.gpStopPosition <= ?)" +
            " or (gene.gpStartPosition <= ? and gene.gpStopPosition >= ?))" +
            " order by gene.gpStartPosition"
            )
            .setString(0, gene.getChromosome().getAccessionId())
            .setLong(1, gene.getGpStartPosition())
            .setLong(2, gene.getGpStopPosition())
            .setLong(3, gene.getGpStartPosition())
            .setLong(4, gene.getGpStopPosition())
            .setLong(5, gene.getGpStartPosition())
            .setLong(6, gene.getGpStopPosition())
            .list();
      for (Object obj : rez)
      {
        m_overlappingGenes.add((Gene)obj);
      }
      // A missing user throws here, and the catch below turns that into an action error.
      m_numberFormatter = NumberFormat.getIntegerInstance(getUser().getLocale());
    }
    catch (Exception ex)
    {
      addActionError(ex);
    }
  }

  public String execute()
  {
    Session session = getHibernateSession();
    try
    {
      // When the form sent no previous ids, every current overlap counts as new and
      // m_removedOverlappingGenes stays null.
      if (m_existingOverlappingGeneIds == null)
      {
        m_newOverlappingGenes = Lists.newArrayList(m_overlappingGenes);
      }
      else
      {
        m_newOverlappingGenes = Lists.newArrayList();
        for (Gene gene : m_overlappingGenes)
        {
          // Matched ids are struck from the submitted list, so the ids left over are genes that no
          // longer overlap. For example, submitted [A, B] against current {B, C} gives new [C] and
          // removed [A].
          if (m_existingOverlappingGeneIds.contains(gene.getAccessionId()))
          {
            m_existingOverlappingGeneIds.remove(gene.getAccessionId());
          }
          else
          {
            m_newOverlappingGenes.add(gene);
          }
        }
        m_removedOverlappingGenes = Lists.newArrayList();
        for (String geneId : m_existingOverlappingGeneIds)
        {
          Gene gene = (Gene)session.load(DbGene.class, geneId);
          m_removedOverlappingGenes.add(gene);
          // Removed genes are also put back into the overlap set so the view lists them next to
          // the current ones.
          m_overlappingGenes.add(gene);
        }
      }
      HibernateUtils.commit(session);
      addActionMessage("The positions have been updated.");
    }
    catch (Exception ex)
    {
      addActionError(ex);
    }
    return "success";
  }

  /**
   * 
   * @see org.dramevel.xwork.Cancellable#cleanupOnCancel()
   */
  @Override
  public void cleanupOnCancel()
  {
    
  }
}
