package com.telbetix.kokos.sdk.model.data;

import java.util.List;
import java.util.Map;

/**
 * A sheet response: its identity, layout, sections and styles, plus actions, buttons, variables and
 * messages that the printer merges into the response.
 */
public class TelbetixSch {

    private String info;
    private String id;
    private String title;
    private String layout;
    private Map<String, Object> laySetup;
    private List<Map<String, Object>> dynamisms;
    private String dSep;
    private List<Map<String, Object>> sections;
    private List<Map<String, Object>> styles;
    private List<TelbetixAction> actions;
    private List<TelbetixDataNode> buttons;
    private List<TelbetixVariable> variables;
    private List<TelbetixMessage> messages;

    public String getInfo() { return info; }
    public void setInfo(String info) { this.info = info; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public Map<String, Object> getLaySetup() { return laySetup; }
    public void setLaySetup(Map<String, Object> laySetup) { this.laySetup = laySetup; }
    public List<Map<String, Object>> getDynamisms() { return dynamisms; }
    public void setDynamisms(List<Map<String, Object>> dynamisms) { this.dynamisms = dynamisms; }
    public String getdSep() { return dSep; }
    public void setdSep(String dSep) { this.dSep = dSep; }
    public List<Map<String, Object>> getSections() { return sections; }
    public void setSections(List<Map<String, Object>> sections) { this.sections = sections; }
    public List<Map<String, Object>> getStyles() { return styles; }
    public void setStyles(List<Map<String, Object>> styles) { this.styles = styles; }
    public List<TelbetixAction> getActions() { return actions; }
    public void setActions(List<TelbetixAction> actions) { this.actions = actions; }
    public List<TelbetixDataNode> getButtons() { return buttons; }
    public void setButtons(List<TelbetixDataNode> buttons) { this.buttons = buttons; }
    public List<TelbetixVariable> getVariables() { return variables; }
    public void setVariables(List<TelbetixVariable> variables) { this.variables = variables; }
    public List<TelbetixMessage> getMessages() { return messages; }
    public void setMessages(List<TelbetixMessage> messages) { this.messages = messages; }
}
