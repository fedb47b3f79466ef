package com.telbetix.kokos.sdk.model;

/**
 * The batch job a fun runs in, if any, and its progress.
 */
public class BatchContext {

    private String batchJobId;
    private String scheduledJobId;
    private int progress;

    public String getBatchJobId() { return batchJobId; }
    public void setBatchJobId(String batchJobId) { this.batchJobId = batchJobId; }
    public String getScheduledJobId() { return scheduledJobId; }
    public void setScheduledJobId(String scheduledJobId) { this.scheduledJobId = scheduledJobId; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
}
