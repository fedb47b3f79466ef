package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One cell of a row or node: value, optional decode and object, and display attributes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataCell {

    private String value;
    private String decode;
    private TelbetixDataObj obj;
    private Boolean editable;
    private Boolean hasMCell;
    private Boolean mandatory;
    private String shape;
    private String fun;
    private List<TelbetixDataCell> options;
    private String icon;
    private Boolean tooltip;
    private Map<String, Object> data;
    private Map<String, Object> inputSettings;
    private Boolean disabled;
    private String styleName;
    private Map<String, String> styleAttributes;
    private String state;
    private String srcFun;
    private String map;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getDecode() { return decode; }
    public void setDecode(String decode) { this.decode = decode; }
    public TelbetixDataObj getObj() { return obj; }
    public void setObj(TelbetixDataObj obj) { this.obj = obj; }
    public Boolean getEditable() { return editable; }
    public void setEditable(Boolean editable) { this.editable = editable; }
    public Boolean getHasMCell() { return hasMCell; }
    public void setHasMCell(Boolean hasMCell) { this.hasMCell = hasMCell; }
    public Boolean getMandatory() { return mandatory; }
    public void setMandatory(Boolean mandatory) { this.mandatory = mandatory; }
    public String getShape() { return shape; }
    public void setShape(String shape) { this.shape = shape; }
    public String getFun() { return fun; }
    public void setFun(String fun) { this.fun = fun; }
    public List<TelbetixDataCell> getOptions() { return options; }
    public void setOptions(List<TelbetixDataCell> options) { this.options = options; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public Boolean getTooltip() { return tooltip; }
    public void setTooltip(Boolean tooltip) { this.tooltip = tooltip; }
    public Map<String, Object> getData() { return data; }
    public void setData(Map<String, Object> data) { this.data = data; }
    public Map<String, Object> getInputSettings() { return inputSettings; }
    public Boolean getDisabled() { return disabled; }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }
    public String getStyleName() { return styleName; }
    public void setStyleName(String styleName) { this.styleName = styleName; }
    public Map<String, String> getStyleAttributes() { return styleAttributes; }
    public void setStyleAttributes(Map<String, String> styleAttributes) { this.styleAttributes = styleAttributes; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getSrcFun() { return srcFun; }
    public void setSrcFun(String srcFun) { this.srcFun = srcFun; }
    public String getMap() { return map; }
    public void setMap(String map) { this.map = map; }

    /**
     * Sets one input setting; a value not of the key's type is rejected.
     */
    public void setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys key, Object value) throws Exception {
        if (value != null && !key.getValueType().isInstance(value)) {
            throw new Exception("Input setting " + key.getKey() + " needs a " + key.getValueType().getSimpleName());
        }
        if (inputSettings == null) {
            inputSettings = new HashMap<>();
        }
        inputSettings.put(key.getKey(), value);
    }
}
