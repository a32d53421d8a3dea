/*
 * Gives an object a sorted set of attachments whose elements are Submission objects, not
 * Attachment, with add, remove and clear-all methods.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.submission.Submission;

/**
 * implemented by objects having (multiple) attachments
 */
public interface AttachmentsAware {

  SortedSet<Submission> getAttachments();

  void addAttachment(Submission attachment);

  void removeAttachment(Submission attachment);

  void removeAllAttachments();
}
