/*
 * Immutable pair of health and statistics strings for a device, with a tagged text form that
 * includes only the parts that are present.
 */
package com.belnozo.model.data.dto;

public class DeviceTelemetriesDTO {
    private String health;
    private String stats;

    /**
     * Device Telemetries DTO constructor
     *
     * @param health   device health data
     * @param stats    device statistics data
     */
    public DeviceTelemetriesDTO(String health, String stats) {
        this.health = health;
        this.stats = stats;
    }

    /**
     * Get the device health
     *
     * @return health data of the device
     */
    public String getHealth() {
        return health;
    }

    /**
     * Get the stats
     *
     * @return statistics data of the device
     */
    public String getStats() {
        return stats;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Health "ok" with stats "x" gives "HEALTH:ok;STATS:x"; stats alone gives "STATS:x"; if
        // both are null or empty, the result is an empty string.
        if (health != null && !health.isEmpty()) {
            sb.append("HEALTH:").append(health);
        }
        if (stats != null && !stats.isEmpty()) {
            // The separator is added only when health text was already written.
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append("STATS:").append(stats);
        }
        return sb.toString();
    }
}
