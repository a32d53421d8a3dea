package org.dramevel.api.annotation;

import java.util.Date;

import org.dramevel.api.Approvable;
import org.dramevel.model.BasicObject;

/**
 * This interface defines the behaviors of a common annotation object.
 *
 * @param <T> the stored annotation type
 */
public interface Annotation<T extends Annotation> extends BasicObject, Approvable<T>, Comparable<T> {

  /**
   * Gets the user ID that created this annotation.
   */
  String getUserId();

  /**
   * Sets the user ID that created this annotation.
   */
  void setUserId(String userId);

  /**
   * Gets the date this annotation was last updated.
   */
  Date getLastUpdated();

}
