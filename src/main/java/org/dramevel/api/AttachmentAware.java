package org.dramevel.api;

import java.util.SortedSet;

/**
 * 拥有附件的对象 被实现 （implemented for objects having attachments）
 */
public interface AttachmentAware {

  /**
   * Attachments are kept in the sort order of Attachment, which also decides duplicates.
   */
  SortedSet<Attachment> getAttachments();

  void addAttachment(Attachment attachment);

  void removeAttachment(Attachment attachment);

  void removeAllAttachments();
}
