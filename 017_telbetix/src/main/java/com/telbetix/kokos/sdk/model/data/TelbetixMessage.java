package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A message for the user, with its gravity and the way it is shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixMessage {

    public enum TelbetixMessageGravity {
        INFO,
        WARNING,
        ERROR
    }

    /** PN: popup notification, N: notification. */
    public enum TelbetixMessageMode {
        PN,
        N
    }

    private TelbetixMessageGravity gravity;
    private TelbetixMessageMode mode;
    private String message;

    public TelbetixMessageGravity getGravity() { return gravity; }
    public void setGravity(TelbetixMessageGravity gravity) { this.gravity = gravity; }
    public TelbetixMessageMode getMode() { return mode; }
    public void setMode(TelbetixMessageMode mode) { this.mode = mode; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
