package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree node (also used for buttons): value, object, cells by column name and child nodes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataNode {

    private String value;
    private TelbetixDataObj obj;
    private String decode;
    private Map<String, TelbetixDataCell> cells = new LinkedHashMap<>();
    private String icon;
    private String fun;
    @JsonProperty("disabled")
    private Boolean disabled;
    private String shape;
    @JsonProperty("forcedLeaf")
    private Boolean forcedLeaf;
    private Map<String, Object> data;
    private String name;
    private List<TelbetixDataCell> options;
    private String styleName;
    private List<TelbetixDataNode> children = new ArrayList<>();

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public TelbetixDataObj getObj() { return obj; }
    public void setObj(TelbetixDataObj obj) { this.obj = obj; }
    public String getDecode() { return decode; }
    public void setDecode(String decode) { this.decode = decode; }
    public Map<String, TelbetixDataCell> getCells() { return cells; }
    public void setCells(Map<String, TelbetixDataCell> cells) { this.cells = cells; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getFun() { return fun; }
    public void setFun(String fun) { this.fun = fun; }
    public Boolean isDisabled() { return disabled; }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }
    public String getShape() { return shape; }
    public void setShape(String shape) { this.shape = shape; }
    public Boolean isForcedLeaf() { return forcedLeaf; }
    public void setForcedLeaf(Boolean forcedLeaf) { this.forcedLeaf = forcedLeaf; }
    public Map<String, Object> getData() { return data; }
    public void setData(Map<String, Object> data) { this.data = data; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<TelbetixDataCell> getOptions() { return options; }
    public void setOptions(List<TelbetixDataCell> options) { this.options = options; }
    public String getStyleName() { return styleName; }
    public void setStyleName(String styleName) { this.styleName = styleName; }
    public List<TelbetixDataNode> getChildren() { return children; }
    public void setChildren(List<TelbetixDataNode> children) { this.children = children; }
}
