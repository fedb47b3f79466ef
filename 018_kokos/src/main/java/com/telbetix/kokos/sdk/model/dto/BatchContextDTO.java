package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchContextDTO {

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
