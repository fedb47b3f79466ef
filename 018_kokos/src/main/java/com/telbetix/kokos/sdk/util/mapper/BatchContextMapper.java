package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.dto.BatchContextDTO;

import java.util.HashMap;
import java.util.Map;

public final class BatchContextMapper {

    private BatchContextMapper() {
    }

    public static BatchContext fromDTO(BatchContextDTO dto) {
        BatchContext context = new BatchContext();
        if (dto != null) {
            context.setBatchJobId(dto.getBatchJobId());
            context.setScheduledJobId(dto.getScheduledJobId());
            context.setProgress(dto.getProgress());
        }
        return context;
    }

    /** Keys batchJobId, scheduledJobId and progress. */
    public static BatchContext fromDTO(Map<String, Object> properties) {
        BatchContext context = new BatchContext();
        if (properties != null) {
            Object jobId = properties.get("batchJobId");
            Object scheduledJobId = properties.get("scheduledJobId");
            Object progress = properties.get("progress");
            context.setBatchJobId(jobId == null ? null : jobId.toString());
            context.setScheduledJobId(scheduledJobId == null ? null : scheduledJobId.toString());
            context.setProgress(progress == null ? 0 : Integer.parseInt(progress.toString()));
        }
        return context;
    }

    public static BatchContextDTO toDTO(BatchContext context) {
        BatchContextDTO dto = new BatchContextDTO();
        dto.setBatchJobId(context.getBatchJobId());
        dto.setScheduledJobId(context.getScheduledJobId());
        dto.setProgress(context.getProgress());
        return dto;
    }

    public static Map<String, Object> toPropertiesDTO(BatchContext context) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("batchJobId", context.getBatchJobId());
        properties.put("scheduledJobId", context.getScheduledJobId());
        properties.put("progress", context.getProgress());
        return properties;
    }
}
