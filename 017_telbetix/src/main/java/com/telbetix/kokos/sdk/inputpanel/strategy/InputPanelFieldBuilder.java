/*
 * Fluent builder for InputPanelField that starts each field as visible, editable and mandatory.
 * Every method changes the one field created in the constructor and returns the builder, so calls
 * chain in any order. build hands back that same instance rather than a copy.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The field is created once per builder, so builder calls made after build still change the object
 * build returned.
 */
public class InputPanelFieldBuilder {
    private final InputPanelField field;

    /**
     * Sets the three flags explicitly so a plain builder(name).build() yields a visible, editable,
     * mandatory field.
     */
    private InputPanelFieldBuilder(String fieldName) {
        this.field = new InputPanelField(fieldName);
        this.field.setVisible(true);
        this.field.setEditable(true);
        this.field.setMandatory(true);
    }

    // Static factory method to start building
    public static InputPanelFieldBuilder builder(String fieldName) {
        return new InputPanelFieldBuilder(fieldName);
    }

    public InputPanelFieldBuilder withTitle(String title) {
        field.setTitle(title);
        return this;
    }

    /**
     * Needed only to undo an earlier invisible(), since the constructor already makes the field
     * visible.
     */
    public InputPanelFieldBuilder visible() {
        field.setVisible(true);
        return this;
    }

    public InputPanelFieldBuilder invisible() {
        field.setVisible(false);
        return this;
    }

    public InputPanelFieldBuilder editable() {
        field.setEditable(true);
        return this;
    }

    public InputPanelFieldBuilder notEditable() {
        field.setEditable(false);
        return this;
    }

    public InputPanelFieldBuilder mandatory() {
        field.setMandatory(true);
        return this;
    }

    public InputPanelFieldBuilder optional() {
        field.setMandatory(false);
        return this;
    }

    public InputPanelFieldBuilder withShape(String shape) {
        field.setShape(shape);
        return this;
    }

    public InputPanelFieldBuilder withFun(String fun) {
        field.setFun(fun);
        return this;
    }

    public InputPanelFieldBuilder withHelper(String helper) {
        field.setHelper(helper);
        return this;
    }

    public InputPanelFieldBuilder withObj(TelbetixDataObj obj) {
        field.setObj(obj);
        return this;
    }

    public InputPanelFieldBuilder withValue(String value) {
        field.setValue(value);
        return this;
    }

    /**
     * Appends to the list the field already holds, so repeated calls accumulate options.
     */
    public InputPanelFieldBuilder withOption(TelbetixDataCell option) {
        field.getOptions().add(option);
        return this;
    }

    public InputPanelFieldBuilder withOptions(List<TelbetixDataCell> option) {
        field.getOptions().addAll(option);
        return this;
    }

    public InputPanelFieldBuilder withIcon(String icon) {
        field.setIcon(icon);
        return this;
    }

    /**
     * Puts one entry into whatever map getData returns. If withDataAttributes runs later, it
     * passes a whole new map to setData.
     */
    public InputPanelFieldBuilder withDataAttribute(String key, Object value) {
        field.getData().put(key, value);
        return this;
    }

    public InputPanelFieldBuilder withDataAttributes(LinkedHashMap<String, Object> data) {
        field.setData(data);
        return this;
    }

    /**
     * Hands the whole map to setData, while withInputSettingsAttribute adds single keys to the
     * current map; the order of these calls decides which entries end up on the field.
     */
    public InputPanelFieldBuilder withInputSettings(LinkedHashMap<TelbetixDataCellInputSettingsKeys, Object> inputSettings) {
        field.setInputSettings(inputSettings);
        return this;
    }

    public InputPanelFieldBuilder withInputSettingsAttribute(TelbetixDataCellInputSettingsKeys key, Object value) {
        field.getInputSettings().put(key, value);
        return this;
    }

    // Final method to build the object
    public InputPanelField build() {
        return field;
    }
}
