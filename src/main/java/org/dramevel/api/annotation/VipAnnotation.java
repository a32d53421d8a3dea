package org.dramevel.api.annotation;

import java.util.Date;
import java.util.List;

import org.dramevel.api.Person;

/**
 * Represents a VIP's annotation
 *
 */
public interface VipAnnotation extends BasicVipAnnotation<VipAnnotation> {

  /** the PubMed ID (pmid) of the paper that describes what this annotated on (optional) */
  String getCitationPmid();
  void setCitationPmid(String pmid);
  /** the date this was submitted (optional) */
  Date getSubmissionDate();
  void setSubmissionDate(Date submissionDate);
  /** people who submitted this (optional) */
  List<Person> getSubmittedBy();
  /**
   * People are kept in lists, not sets, so order is kept and the same person may appear twice. The
   * setters take a whole list, while add and remove change single entries.
   */
  void setSubmittedBy(List<Person> submittedBy);
  void addSubmittedBy(Person submitter);
  void removeSubmittedBy(Person submitter);
  void removeAllSubmittedBy();
  /** people who updated this (optional) */
  List<Person> getUpdatedBy();
  void setUpdatedBy(List<Person> updatedBy);
  void addUpdatedBy(Person updatedBy);
  void removeUpdatedBy(Person updatedBy);
  void removeAllUpdatedBy();
  /** the last time this was reviewed (optional) */
  Date getLastReviewedDate();
  void setLastReviewedDate(Date lastReviewedDate);
  /** people who reviewed this (optional) */
  List<Person> getReviewedBy();
  void setReviewedBy(List<Person> reviewedBy);
  void addReviewedBy(Person reviewedBy);
  void removeReviewedBy(Person reviewedBy);
  void removeAllReviewedBy();
  /** has this been reviewed (optional) */
  boolean isReviewed();
  /**
   * The reviewed flag is a plain boolean set apart from getLastReviewedDate and getReviewedBy.
   */
  void setReviewed(boolean reviewed);

  /** structural info */
  String getStructuralInfo();
  void setStructuralInfo(String structuralInfo);
  /** formatted structural info (includes HTML) */
  String getStructuralInfoHtml();
  /**
   * The HTML form has its own setter beside the plain text, so update both together.
   */
  void setStructuralInfoHtml(String structuralInfoHtml);
}
