package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Base of the response structures read back from a printed response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixDataStructure {

    private String type;
    private List<TelbetixMessage> messages;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public List<TelbetixMessage> getMessages() { return messages; }
    public void setMessages(List<TelbetixMessage> messages) { this.messages = messages; }
}
