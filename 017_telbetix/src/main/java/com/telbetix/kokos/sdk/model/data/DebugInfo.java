package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Timing and runtime data appended to every printed response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DebugInfo {

    private String initialTimestamp;
    private String finalTimestamp;
    private long executionTime_ms;
    private Object runtime;

    public String getInitialTimestamp() { return initialTimestamp; }
    public void setInitialTimestamp(String initialTimestamp) { this.initialTimestamp = initialTimestamp; }
    public String getFinalTimestamp() { return finalTimestamp; }
    public void setFinalTimestamp(String finalTimestamp) { this.finalTimestamp = finalTimestamp; }
    public long getExecutionTime_ms() { return executionTime_ms; }
    public void setExecutionTime_ms(long executionTime_ms) { this.executionTime_ms = executionTime_ms; }
    public Object getRuntime() { return runtime; }
    public void setRuntime(Object runtime) { this.runtime = runtime; }
}
