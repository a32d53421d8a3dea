/*
 * Creates a batch of placeholder human subjects and samples under one new approved submission,
 * then runs that submission through SubmissionManager. Setters take the request values. validate()
 * turns the submitter id and project nickname into entities and checks the linking rule, and
 * execute() relies on those resolved fields. execute() saves the submission, the subjects and the
 * samples, prepares the submission, commits, and then processes it by id.
 */
package org.dramevel.submission;

import com.google.common.collect.Lists;

import java.util.List;

import org.dramevel.api.Organism;
import org.dramevel.api.OrganismClassification;
import org.dramevel.api.OrganismType;
import org.dramevel.api.Sample;
import org.dramevel.api.Subject;
import org.dramevel.db.DbOrganism;
import org.dramevel.db.DbSample;
import org.dramevel.db.DbSubject;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action class handles the creation of dummy subjects and samples.
 *
 */
public class CreateSubjectsAndSamplesAction extends BasicAction implements HibernateAware {

  private static final Logger sf_logger = LoggerFactory.getLogger(CreateSubjectsAndSamplesAction.class);
  private String m_projectNickname;
  private Project m_project;
  private String m_submitterId;
  private User m_submitter;
  private int m_numberSamples;
  private int m_numberSubjects;
  private boolean m_linkSamples;
  /**
   * Both lists stay null unless their requested count is above zero.
   */
  private List<Subject> m_subjects;
  private List<Sample> m_samples;


  public void setSubmitterId(String submitterId) {
    m_submitterId = submitterId;
  }

  public void setProjectNickName(String projectNickname) {
    m_projectNickname = projectNickname;
  }

  public void setNumberSubjects(int numberSubjects) {
    m_numberSubjects = numberSubjects;
  }
  
  public void setNumberSamples(int numberSamples) {
    m_numberSamples = numberSamples;
  }

  public boolean getLinkSamples() {
    return m_linkSamples;
  }

  public void setLinkSamples(boolean linkSamples) {
    m_linkSamples = linkSamples;
  }
  
  public List<Subject> getSubjects() {
    return m_subjects;
  }
  
  public List<Sample> getSamples() {
    return m_samples;
  }


  public void validate() {

    // A missing user gives null here and is recorded as a field error, but validation goes on so
    // the project check still runs.
    m_submitter = (User) getHibernateSession().get(DbUser.class, m_submitterId);
    if (m_submitter == null) {
      addFieldError("submitterId", "No submitter with Id '" + m_submitterId + "'");
    }

    try {
      // Lowercasing both sides makes the nickname match case-insensitive. A null nickname throws
      // inside the try and ends up as an action error.
      List rez = getHibernateSession()
          .createQuery("from DbProject as proj where lower(proj.nickname)=?")
          .setParameter(0, m_projectNickname.toLowerCase())
          .list();
      // Exactly one match is required: zero matches or a duplicate nickname both give a field
      // error that reports the count, such as "There are 2 projects with the nickname ...".
      if (rez.size() == 1) {
        m_project = (Project)rez.get(0);
      } else {
        addFieldError("projectNickname",
            "There are " + rez.size() + " projects with the nickname '" + m_projectNickname + "'");
      }
    } catch (Exception ex) {
      addActionError(ex.getMessage());
    }

    // Linking pairs sample x with subject x, so the two counts must be equal.
    if (m_linkSamples) {
      if (m_numberSubjects != m_numberSamples) {
        addActionError("Cannot link samples to subjects if number of subjects and samples do not match");
      }
    }
  }

  public String execute() {

    try {
      Submission submission = SubmissionManager.createDramevelApprovedSubmission(getHibernateSession(), m_project,
          m_submitter);

      // Builds the submission title from the counts. For example, 3 subjects and 2 samples give "3
      // Subjects and 2 Samples", only 2 samples give "2 Samples", and both counts at zero leave
      // the title empty.
      StringBuilder buf = new StringBuilder();
      if (m_numberSubjects > 0) {
        buf.append(m_numberSubjects).append(" Subjects");
      }
      if (m_numberSamples > 0) {
        if (buf.length() > 0) {
          buf.append(" and ");
        }
        buf.append(m_numberSamples).append(" Samples");
      }

      submission.setTitle(buf.toString());
      submission.setType(SubmissionType.NEW_SAMPLE_SUBJECT);
      getHibernateSession().save(submission);

      // create subjects
      if (m_numberSubjects > 0) {
        m_subjects = Lists.newArrayList();

        for (int x = 0; x < m_numberSubjects; x++) {
          Subject subject = HibernateUtils.newInstance(getHibernateSession(), DbSubject.class);
          // Each subject gets its own new organism, set to human and Homo sapiens.
          Organism organism = new DbOrganism();
          organism.setType(OrganismType.HUMAN);
          organism.setClassification(OrganismClassification.HOMO_SAPIENS);
          subject.setOrganism(organism);
          subject.addSubmissionRecord(submission);
          m_subjects.add(subject);
          getHibernateSession().save(subject);
        }
      }

      // create samples
      if (m_numberSamples > 0) {
        m_samples = Lists.newArrayList();

        for (int x = 0; x < m_numberSamples; ++x) {
          Sample sample = HibernateUtils.newInstance(getHibernateSession(), DbSample.class);
          sample.addSubmissionRecord(submission);
          m_samples.add(sample);
          getHibernateSession().save(sample);

          // The subject link is set after save(). It becomes persistent with the commit below, and
          // it depends on m_subjects holding one subject per sample, as validate() checks.
          if (m_linkSamples) {
            sample.setSubject(m_subjects.get(x));
          }
        }
      }

      SubmissionManager.prepareSubmission(getHibernateSession(), submission, true);
      // The commit comes before processing, which receives only the submission id rather than the
      // object.
      HibernateUtils.commit(getHibernateSession());

      SubmissionManager manager = new SubmissionManager();
      manager.process(submission.getSubmissionId());
    } catch (PgkbException ex) {
      sf_logger.error("Error generating samples/subjects", ex);
      addActionError("Error processing submission: " + ex.getMessage());
      return "error";
    }
    return "success";
  }
}
