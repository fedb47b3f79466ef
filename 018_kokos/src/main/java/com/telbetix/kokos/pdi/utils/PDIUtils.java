package com.telbetix.kokos.pdi.utils;

import com.telbetix.kokos.pdi.caller.AbstractPDICaller;

/**
 * Settings of the PDI server, read from system properties or, failing that, environment
 * variables: PDI_CALLER_TYPE (HOP or PENTAHO, default HOP), PDI_SERVER_URL (default
 * http://localhost:8080), PDI_SERVER_USER and PDI_SERVER_PASSWORD (basic authentication, sent when
 * the user is set).
 */
public class PDIUtils {

    private PDIUtils() {
    }

    private static String read(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isBlank() ? defaultValue : value;
    }

    public static AbstractPDICaller.PdiType getPDICallerType() {
        return AbstractPDICaller.PdiType.valueOf(read("PDI_CALLER_TYPE", "HOP").trim().toUpperCase());
    }

    /** The server's base URL without trailing slash. */
    public static String getServerUrl() {
        String url = read("PDI_SERVER_URL", "http://localhost:8080");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getServerUser() {
        return read("PDI_SERVER_USER", null);
    }

    public static String getServerPassword() {
        return read("PDI_SERVER_PASSWORD", "");
    }
}
