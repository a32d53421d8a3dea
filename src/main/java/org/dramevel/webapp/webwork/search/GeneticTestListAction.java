package org.dramevel.webapp.webwork.search;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.List;
import java.util.Set;

import org.dramevel.api.GeneticTest;
import org.dramevel.api.GeneticTestLink;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * This action shows a list of Genetic Tests. <br>
 * There are no parameters required. <br>
 * Method "execute" sets request attributes with the Tests, Genes and RelatedDrugs
 * for all the Genetic Tests.
 */

public class GeneticTestListAction extends BasicAction implements UserAware, HibernateAware{

  /**
   * TreeMultimap sorts keys and values by natural ordering and drops duplicates, so each test
   * lists each related drug once.
   */
  private Multimap<GeneticTest, AccessionIdentifier> m_tests = TreeMultimap.create();
  private Multimap<GeneticTest, AccessionIdentifier> m_geneColumn = TreeMultimap.create();
  private AccessionIdentifier m_gene = null;


  /**
   * Loads every genetic test and collects, per test, the genes of its links and the related drugs
   * of all its links.
   */
  public String execute(){
    //Load the Genetic Tests
    List rez = getHibernateSession()
      .createQuery("from DbGeneticTest gt")
      .list();
    for(Object result : rez){
      GeneticTest test = (GeneticTest)result;
      // A sorted set, so a gene reached through several links appears once.
      Set<AccessionIdentifier> genes = Sets.newTreeSet();
      // get links with genes for the test
      for(GeneticTestLink link : test.getLinks()){
        genes.add(link.getGene());
        if(m_gene==null){
          m_gene = link.getGene();
        }
        m_tests.putAll(test, link.getRelatedDrugs());
      }
      m_geneColumn.putAll(test, genes);
      // The attributes are set inside the loop, so when no tests exist none of them is set.
      setRequestAttribute("tests", m_tests);
      setRequestAttribute("geneColumn", m_geneColumn);
      setRequestAttribute("gene", m_gene);
    }
    return "success";
  }

  //get the multimap of tests and related drugs
  public Multimap<GeneticTest, AccessionIdentifier> getTests() {
    return m_tests;
  }

  //get the multimap of tests and genes
  public Multimap<GeneticTest, AccessionIdentifier> getGeneColumn(){
    return m_geneColumn;
  }

  //get the AccessionIdentifier of a gene
  public AccessionIdentifier getGene(){
    return m_gene;
  }

}
