/*
 * Enumerates the operations that can be requested of a device, each pairing a lowercase command
 * name with a human-readable description. The command name is what a constant becomes when turned
 * into a string; the description is only available through its getter.
 */
package com.belnozo.model.sds.device;

public enum DeviceCommand {
    RESET("reset", "Device reset operation"),
    WRITE_CONFIG("write_config", "Configuration write operation"),
    READ_CONFIG("read_config", "Configuration read operation"),
    FIRMWARE_UPGRADE("firmware_upgrade", "Firmware upgrade operation"),
    GET_INFO("get_info", "Get device information"),
    GET_HEALTH("get_health", "Get device health"),
    GET_STATS("get_stats", "Get device statistics"),
    GET_TELEMETRIES("get_telemetries", "Get device telemetries"),
    CUSTOM_HOST_COMMAND("custom_host_command", "Send custom host command"),
    CUSTOM_SERVICE_COMMAND("custom_service_command", "Send custom service command"),
    BEEP("beep", "Beep device"),
    ENABLE_SCANNER("enable_scanner", "Enable scanner"),
    DISABLE_SCANNER("disable_scanner", "Disable scanner"),
    GET_LOGS("get_logs", "Get device logs"),
    ENABLE_HOST_COMMAND("enable_host_command", "Enable host command"),
    DISABLE_HOST_COMMAND("disable_host_command", "Disable host command");

    private final String commandName;
    private final String description;

    DeviceCommand(String commandName, String description) {
        this.commandName = commandName;
        this.description = description;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the lowercase command name rather than the constant name, so concatenation and
     * logging show "reset", not "RESET"; Enum.valueOf still expects the constant name, so "reset"
     * cannot be parsed back that way.
     */
    @Override
    public String toString() {
        return commandName;
    }
}
