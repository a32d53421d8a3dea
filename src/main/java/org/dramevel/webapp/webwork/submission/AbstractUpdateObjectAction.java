/*
 * Generic base for edit actions that holds a preloaded object of type T together with its id and
 * class name. All three are set from outside through the PreloadAware accessors.
 */
package org.dramevel.webapp.webwork.submission;

import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.PreloadAware;
import org.dramevel.xwork.actions.BasicAction;

public abstract class AbstractUpdateObjectAction<T> extends BasicAction implements EditAware, PreloadAware<T>
{
  //--private members---------------------------------------------------------

  private String m_objId;
  private String m_objCls;
  private T m_object;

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
    return m_objCls;
  }

  @Override
  public void setObjCls(String clsName)
  {
    m_objCls = clsName;
  }


  @Override
  public T getObject()
  {
    return m_object;
  }

  @Override
  public void setObject(T obj)
  {
    m_object = obj;
  }

  //--public methods----------------------------------------------------------

  public String load()
  {
    // Returns SUCCESS without touching the object, so any object shown comes from setObject.
    return SUCCESS;
  }
}
