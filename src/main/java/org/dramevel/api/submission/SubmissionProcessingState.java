/*
 * Declares a persistent model, built on BasicObject, that tracks the processing of one submission
 * by its string ID: which processor handles it, flags for pending and running processing and for
 * summarizing on the preview and live sides, two last-run timestamps, a general timestamp and
 * free-text notes.
 */
package org.dramevel.api.submission;

import java.util.Date;

import org.dramevel.model.BasicObject;

/**
 * A simple interface for models which hold information regarding the status of
 * processing/processors of <tt>Submissions</tt>.
 */
public interface SubmissionProcessingState extends BasicObject
{
    String getSubmissionId();
    void setSubmissionId(String id);

    String getProcessor();
    void setProcessor(String processor);

    boolean isNeedsProcessing();
    void setNeedsProcessing(boolean flag);

    boolean isBeingProcessed();
    void setBeingProcessed(boolean flag);

    /**
     * Preview and live summarizing have separate flags, so the interface allows both to be set at
     * once.
     */
    boolean isBeingSummarizedOnPreview();
    void setBeingSummarizedOnPreview(boolean flag);

    boolean isBeingSummarizedOnLive();
    void setBeingSummarizedOnLive(boolean flag);

    Date getLastProcessedTimestamp();
    void setLastProcessedTimestamp(Date date);

    Date getLastSummarizedTimestamp();
    void setLastSummarizedTimestamp(Date date);

    Date getTimestamp();
    void setTimestamp(Date date);

    String getNotes();
    void setNotes(String notes);
}
