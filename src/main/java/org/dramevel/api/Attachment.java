/*
 * A named attachment holding the updating user and time, a MIME type, a property string and its
 * content; content is set from bytes or a stream and read back as a stream.
 */
package org.dramevel.api;

import java.io.InputStream;
import java.util.Date;

import org.dramevel.exception.PgkbException;
import org.dramevel.model.NamedBasicObject;

/**
 * An attachment to an object
 */
public interface Attachment extends NamedBasicObject{

  String getUserId();
  void setUserId(String userId);

  Date getLastUpdated();
  void setLastUpdated(Date lastUpdated);

  MimeType getMimeType();
  void setMimeType(MimeType mimeType);

  String getProperty();
  void setProperty(String property);

  InputStream getData() throws PgkbException;
  void setData(final byte[] bytes) throws PgkbException;
  void setData(InputStream inputStream) throws PgkbException;

  long getDataSize() throws PgkbException;

}
