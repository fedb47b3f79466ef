/*
 * One command line of a custom configuration file, with its line number (MuseoTexUtil.getCmdList,
 * the CCF writers).
 */
package com.belnozo.model.data.configuration;

public class DataRowCCF {
    private final int row;
    private final String rowData;

    public DataRowCCF(int row, String rowData) {
        this.row = row;
        this.rowData = rowData;
    }

    public int getRow() {
        return row;
    }

    public String getRowData() {
        return rowData;
    }

    @Override
    public String toString() {
        return row + ": " + rowData;
    }
}
