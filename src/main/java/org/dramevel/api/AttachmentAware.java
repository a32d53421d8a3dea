/*
 * Gives an object a sorted set of Attachment entries to add to, remove from or clear.
 */
package org.dramevel.api;

import java.util.SortedSet;

/**
 * Implemented for objects having attachments
 */
public interface AttachmentAware {

  SortedSet<Attachment> getAttachments();

  void addAttachment(Attachment attachment);

  void removeAttachment(Attachment attachment);

  void removeAllAttachments();
}
