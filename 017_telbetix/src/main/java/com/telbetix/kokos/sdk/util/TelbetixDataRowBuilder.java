package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;

public class TelbetixDataRowBuilder {

    private final TelbetixDataRow row = new TelbetixDataRow();

    public static TelbetixDataRowBuilder builder() {
        return new TelbetixDataRowBuilder();
    }

    /** Adds the cell of a column; cells keep the order they are added in. */
    public TelbetixDataRowBuilder cell(String columnName, TelbetixDataCell cell) {
        row.getCells().put(columnName, cell);
        return this;
    }

    public TelbetixDataRow build() {
        return row;
    }
}
