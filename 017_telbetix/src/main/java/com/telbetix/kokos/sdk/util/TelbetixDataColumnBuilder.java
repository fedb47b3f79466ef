package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;

public class TelbetixDataColumnBuilder {

    private final TelbetixDataColumn column = new TelbetixDataColumn();

    public static TelbetixDataColumnBuilder builder() {
        return new TelbetixDataColumnBuilder();
    }

    public TelbetixDataColumnBuilder name(String name) {
        column.setName(name);
        return this;
    }

    public TelbetixDataColumnBuilder title(String title) {
        column.setTitle(title);
        return this;
    }

    /** Object type and parameter of the column's cells, for example "J1URL". */
    public TelbetixDataColumnBuilder obj(String obj) {
        column.setObj(obj);
        return this;
    }

    public TelbetixDataColumnBuilder visible(Boolean visible) {
        column.setVisible(visible);
        return this;
    }

    public TelbetixDataColumnBuilder editable(Boolean editable) {
        column.setEditable(editable);
        return this;
    }

    public TelbetixDataColumn build() {
        return column;
    }
}
