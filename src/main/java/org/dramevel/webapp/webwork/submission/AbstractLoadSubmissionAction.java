/*
 * Holds what an action needs to work on a preloaded Submission: an object id set from outside, a
 * class name fixed to Submission, and the object itself. All three are exposed through the
 * PreloadAware accessors for concrete subclasses.
 */
package org.dramevel.webapp.webwork.submission;

import com.opensymphony.xwork.config.entities.Parameterizable;

import org.dramevel.model.submission.Submission;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.PreloadAware;
import org.dramevel.xwork.actions.BasicAction;

public abstract class AbstractLoadSubmissionAction extends BasicAction implements Parameterizable, PreloadAware<Submission>, HibernateAware
{
  //--static members----------------------------------------------------------

  private static final String sf_objCls = "Submission";

  //--private members---------------------------------------------------------

  private String m_objId;
  private Submission m_submission;

  //--getters/setters---------------------------------------------------------

  @Override
  public String getObjId()
  {
    return m_objId;
  }

  @Override
  public void setObjId(String id)
  {
    m_objId = id;
  }

  @Override
  public String getObjCls()
  {
    return sf_objCls;
  }

  /**
   * Calls are ignored, so getObjCls reports Submission whatever name is passed.
   */
  @Override
  public void setObjCls(String clsName) {}


  @Override
  public Submission getObject()
  {
    return m_submission;
  }

  @Override
  public void setObject(Submission obj)
  {
    m_submission = obj;
  }
}
