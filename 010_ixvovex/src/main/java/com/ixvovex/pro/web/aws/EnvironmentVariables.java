/*
 * Each constant names an environment variable; get reads the variable with exactly that name and
 * throws IllegalArgumentException when it is unset or empty, so callers only ever receive a
 * non-empty string.
 */
package com.ixvovex.pro.web.aws;

public enum EnvironmentVariables {

    WEB_PORT,WAR_PATH;

    public String get() {
        String value = System.getenv(this.name());
        if (value == null) {
            throw new IllegalArgumentException(
                "Environment variable " + this.name() + " should be set"
            );
        } else if (value.isEmpty()) {
            throw new IllegalArgumentException(
                "Environment variable " + this.name() + " cannot be empty"
            );
        } else {
            return value;
        }
    }

}
