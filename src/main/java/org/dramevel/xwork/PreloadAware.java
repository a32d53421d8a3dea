/*
 * Contract for actions whose object is loaded before they run, from an id and class name, with a
 * Hibernate session.
 */
package org.dramevel.xwork;

/**
 * Interface for objects that are pre-loaded.
 */
public interface PreloadAware<T> extends HibernateAware
{
  public static final String KEY_ATTRIB_OBJECT = "myObj";

  public String getObjId();
  public void setObjId(String objId);

  public String getObjCls();
  public void setObjCls(String objCls);

  public T getObject();
  public void setObject(T obj);
}
