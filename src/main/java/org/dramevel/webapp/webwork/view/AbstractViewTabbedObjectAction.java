package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.dramevel.api.AttachmentsAware;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.util.SubmissionUtils;

/**
 * Abstract class representing the logic behind the view of a tabbed object.
 * By default, this class sets up the variables that the model accesses.
 *
 * @param <T> view type
 */
public class AbstractViewTabbedObjectAction<T extends AccessionObject> extends AbstractViewAction<T> {

  /**
   * Filled only by doExecute(), and only for AttachmentsAware objects. Otherwise it stays null.
   */
  private SortedSet<Submission> m_attachedSubmissions;
  private Map<String, Long> m_attachedSubmissionEvents;
  
  /**
   * Sort the pathways used for the 5 possible databases on the pathways tab.
   * @param pathways pathway set
   * @return list of pathways in the following order, if applicable: Attached DrameVel Data (0), PID - BioCarta (1), PID - NCI/Nature Curated (2), PID - Reactome (3), HumanCyc (4)
   */
  public static SortedSet[] getSortedPathways(Set<Pathway> pathways) {
    
    // pathways lists (tab list)
    SortedSet<Pathway>[] sortedPathways = (SortedSet<Pathway>[])new SortedSet[5];
    if (pathways != null) {
      for (Pathway pathway : pathways) {

        // loop over external cross refs and put those pathways in the appropriate list.  if it's not external, it's DrameVel data.
        if (!pathway.isExternal()) {
          // first is always DrameVel data
          addPathway(sortedPathways, 0, pathway);
        } else {
          // An external pathway goes into every slot whose resource matches one of its
          // cross-references, so it can appear in several tabs. If none match, it appears in no
          // tab.
          for (CrossReference xref : pathway.getCrossReferences()) {
            if (xref.getResource() == CrossReferenceResource.PID_BIOCARTA_IMPORTED_PATHWAY) {
              addPathway(sortedPathways, 1, pathway);
            } else if (xref.getResource() == CrossReferenceResource.PID_NIC_NATURE_CURATED_PATHWAY) {
              addPathway(sortedPathways, 2, pathway);
            } else if (xref.getResource() == CrossReferenceResource.PID_REACTOME_IMPORTED_PATHWAY) {
              addPathway(sortedPathways, 3, pathway);
            } else if (xref.getResource() == CrossReferenceResource.HUMANCYC_PATHWAY) {
              addPathway(sortedPathways, 4, pathway);
            }
          }
        }
      }
    }
    return sortedPathways;
  }

  /**
   * Convenience method for doing the garbage to create the set of pathways before adding.
   * @param sortedPathways container
   * @param index position in container
   * @param pathway pathway to add
   */
  private static void addPathway(SortedSet<Pathway>[] sortedPathways, int index, Pathway pathway) {
    // The set is created on first use so empty tabs remain null. The TreeSet orders pathways by
    // their natural ordering.
    if (sortedPathways[index] == null) {
      sortedPathways[index] = Sets.newTreeSet();
    }
    sortedPathways[index].add(pathway);
  }

  /**
   * Override this method if the object references other objects.
   * The purpose of this method is to check if there are any tabs on the display
   * that should not show up if there are no data.
   * @return true if the object has cross-refs, false otherwise
   * @throws org.dramevel.exception.ResourceNotFoundException on error
   */
  public boolean getHasTabXrefs() throws ResourceNotFoundException {
    
    boolean hasXrefs = false;
    // getObject() throws ResourceNotFoundException when no object was loaded, so this cannot
    // report false for a missing object.
    if (getObject() instanceof CrossReferencesAware) {
      hasXrefs = !((CrossReferencesAware)getObject()).getCrossReferences().isEmpty();
    }
    return hasXrefs;
  }
  
  /**
   * Get the most recent non-XML submission event of the first submission record.
   * @return submission event representing submitting or confirming data
   * @throws org.dramevel.exception.ResourceNotFoundException on error
   */
  public SubmissionEvent getLastNonXmlSubmitEvent() throws ResourceNotFoundException {
    // Throws NoSuchElementException when the object has no submission records. Returns null when
    // the first record has no non-XML submit event.
    return SubmissionUtils.getLastNonXmlSubmitEvent(getObject().getSubmissionRecords().first().getHistory());
  }

  
  /**
   * Get the list of attachment submissions of this page.
   * 
   * A submission is in the list if either...
   * <ul>
   *   <li>the submission is approved, or</li>
   *   <li>the user has view privileges for one of the submission's projects.</li>
   * </ul>
   * @return list of submissions
   */
  public SortedSet<Submission> getAttachedSubmissions() {
    return m_attachedSubmissions;
  }

  /**
   * Get the submission events associated with the attached submissions.
   * @return submission event map
   */
  public Map<String, Long> getAttachedSubmissionEvents() {
    return m_attachedSubmissionEvents;
  }

  /**
   * Initialization method - this must be called on a subclass's execute() method.
   * If the object is an AttachmentAware, set the attributes corresponding to the attached submissions
   * and their events.  Also set the projects attribute.
   * @throws ResourceNotFoundException on error
   */
  void doExecute() throws ResourceNotFoundException {

    // This getObject() call also populates the projects. That is why the "projects" attribute
    // below is set after it.
    if (getObject() instanceof AttachmentsAware) {
      m_attachedSubmissions = getAttachedSubmissions((AttachmentsAware)getObject());
      m_attachedSubmissionEvents = getSubmitEvents(m_attachedSubmissions);
      setRequestAttribute("attachedSubmissions", m_attachedSubmissions);
      setRequestAttribute("attachedSubmissionEvents", m_attachedSubmissionEvents);
    }
    setRequestAttribute("projects", getProjects());
    
  }
  
}
