/*
 * Builds one TelbetixDataCell through chained calls. The constructor creates the cell, and every
 * fluent method writes a field or attribute on that same cell and returns self(), so calls can be
 * chained in the concrete subclass's type. Subclasses supply self() and build(), and reach the
 * cell being filled through instance(). Most methods set a single value, so a later call replaces
 * an earlier one. options, option and dataAttribute add to what is already there.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * T is the concrete subclass, so inherited methods return it and subclass-only methods stay
 * reachable further along a chain.
 */
public abstract class AbstractTelbetixDataCellBuilder<T extends AbstractTelbetixDataCellBuilder<T>> {

    private final TelbetixDataCell cell;

    protected AbstractTelbetixDataCellBuilder() {
        cell = new TelbetixDataCell();
    }

    protected TelbetixDataCell instance() {
        return cell;
    }

    /**
     * Must return the builder itself, because every fluent method returns whatever this gives
     * back.
     */
    abstract public T self();

    abstract public TelbetixDataCell build();

    public T value(String value) {
        cell.setValue(value);
        return self();
    }

    public T decode(String decode) {
        cell.setDecode(decode);
        return self();
    }

    public T obj(TelbetixDataObj obj) {
        cell.setObj(obj);
        return self();
    }

    /**
     * Shortcut that wraps type and parameter in a new TelbetixDataObj and replaces any obj set
     * before.
     */
    public T obj(String type, String parameter) {
        TelbetixDataObj obj = new TelbetixDataObj();
        obj.setT(type);
        obj.setP(parameter);
        return obj(obj);
    }

    public T editable(Boolean isEditable) {
        cell.setEditable(isEditable);
        return self();
    }

    public T hasMCell(Boolean hasCellMFlag) {
        cell.setHasMCell(hasCellMFlag);
        return self();
    }

    public T mandatory(Boolean mandatory) {
        cell.setMandatory(mandatory);
        return self();
    }

    public T shape(String shape) {
        cell.setShape(shape);
        return self();
    }

    public T fun(String fun) {
        cell.setFun(fun);
        return self();
    }

    /**
     * Only "UC", compared ignoring case, changes anything: it sets FORCE_UPPERCASE to true. Any
     * other value leaves the cell as it was, and a null fmt throws NullPointerException at the
     * comparison.
     */
    public T fmt(String fmt) throws Exception {
        if (fmt.equalsIgnoreCase("UC")) {
            cell.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.FORCE_UPPERCASE, true);
        }
        return self();
    }

    public T options(List<TelbetixDataCell> options) {
        // Existing options are extended in place. The caller's list is stored itself only when the
        // cell had none yet, so a later option() call would then add to that list.
        if (cell.getOptions() != null) {
            cell.getOptions().addAll(options);
        } else {
            cell.setOptions(options);
        }
        return self();

    }

    public T option(TelbetixDataCell option) {
        // Creates the list lazily so options can be added one at a time; for example, two option
        // calls on a fresh builder leave a two-item ArrayList.
        if (cell.getOptions() == null) {
            cell.setOptions(new ArrayList<>());
        }

        cell.getOptions().add(option);
        return self();
    }

    public T icon(String icon) {
        cell.setIcon(icon);
        return self();
    }

    public T tooltip(Boolean tooltip) {
        cell.setTooltip(tooltip);
        return self();
    }

    /**
     * Replaces the whole data map, whereas dataAttribute adds a single key.
     */
    public T data(Map<String, Object> data) {
        cell.setData(data);
        return self();
    }

    public T dataAttribute(String key, Object value) {
        // A HashMap is created on first use; putting a key that already exists replaces its
        // earlier value.
        if (cell.getData() == null) {
            cell.setData(new HashMap<>());
        }

        cell.getData().put(key, value);
        return self();
    }

    /**
     * Delegates to the cell's setter, which is declared to throw, so callers must handle
     * Exception.
     */
    public T inputSettingsAttribute(TelbetixDataCellInputSettingsKeys key, Object value) throws Exception {
        cell.setInputSettingsAttribute(key, value);

        return self();
    }

    public T disabled(Boolean disabled) {
        cell.setDisabled(disabled);
        return self();
    }

    public T styleName(String styleName) {
        cell.setStyleName(styleName);
        return self();
    }

    public T styleAttributes(Map<String, String> styleAttributes) {
        cell.setStyleAttributes(styleAttributes);
        return self();
    }

    public T state(String state) {
        cell.setState(state);
        return self();
    }

    public T srcFun(String srcFun) {
        cell.setSrcFun(srcFun);
        return self();
    }

    public T map(String map) {
        cell.setMap(map);
        return self();
    }
}
