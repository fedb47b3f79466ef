package com.telbetix.kokos.sdk.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of this micro executor, read once from system properties or, failing that, from
 * environment variables: ME_ID (default "ME"), ME_FUN_EXECUTION_TIMEOUT and
 * ME_FUN_BATCH_EXECUTION_TIMEOUT (ms, defaults 60000 and 3600000), ME_EXTERNAL_CALL_TIMEOUT (ms,
 * default 30000).
 */
public class MicroExecutorBaseConfiguration {

    private static final MicroExecutorBaseConfiguration INSTANCE = new MicroExecutorBaseConfiguration();

    private final String microExecutorId = read("ME_ID", "ME");
    private final int funExecutionTimeout = Integer.parseInt(read("ME_FUN_EXECUTION_TIMEOUT", "60000"));
    private final int funBatchExecutionTimeout = Integer.parseInt(read("ME_FUN_BATCH_EXECUTION_TIMEOUT", "3600000"));
    private final long timeoutRequestOnExternalCall = Long.parseLong(read("ME_EXTERNAL_CALL_TIMEOUT", "30000"));

    private MicroExecutorBaseConfiguration() {
    }

    public static MicroExecutorBaseConfiguration getInstance() {
        return INSTANCE;
    }

    private static String read(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isBlank() ? defaultValue : value;
    }

    public String getMicroExecutorId() {
        return microExecutorId;
    }

    public Integer getFunExecutionTimeout() {
        return funExecutionTimeout;
    }

    public Integer getFunBatchExecutionTimeout() {
        return funBatchExecutionTimeout;
    }

    public long getTimeoutRequestOnExternalCall() {
        return timeoutRequestOnExternalCall;
    }

    /** What the debug info of each response tells about the runtime. */
    public Map<String, String> getMicroExecutorMetadata() {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("microExecutorId", microExecutorId);
        metadata.put("javaVersion", System.getProperty("java.version"));
        return metadata;
    }
}
