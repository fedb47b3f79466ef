/*
 * Writes a data structure's rows and nodes as JSON for the core format. The setup, redirect,
 * layout, actions, scheda, buttons and variables hooks write nothing. Column calls produce no
 * output; they only record name-to-title pairs in columnTitles, which rows and nodes then use to
 * rename cell keys, so columns must come before the data that should show titles. Rows and nodes
 * share the inherited lastElementWritten and firstElement state, which decides when to open a
 * ",data: [" array and when a separating comma is needed.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.lang.Language;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TelbetixDataStructureCorePrinter is an {@code TelbetixDataStructurePrinter} used to generate telbetixCore compliant JSON output,
 * non compliant item are removed from JSON output
 */
public class TelbetixDataStructureCorePrinter extends TelbetixDataStructurePrinter {
    /**
     * Maps column name to title. It is never cleared, so titles stay in effect across later output
     * from the same printer.
     */
    private final Map<String, String> columnTitles = new HashMap<>();

    public TelbetixDataStructureCorePrinter() {
        this(null);
    }

    public TelbetixDataStructureCorePrinter(Language language) {
        super(language);

        // Replaces the inherited empty-section strings: an empty data array for rows and nodes,
        // and nothing at all for columns.
        EMPTY_ROW_FIELD    = ",\"data\":[]";
        EMPTY_COLUMN_FIELD = "";
        EMPTY_NODE_FIELD   = ",\"data\":[]";
    }

    @Override
    public void printTelbetixDataColumns(OutputStream out, List<TelbetixDataColumn> columns) {
        // Clearing lastElementWritten makes the next row or node open a fresh data array; the
        // written flags are set even though nothing is output here.
        lastElementWritten = null;
        isNodeWritten      = true;
        isColumnWritten    = true;

        //Populate column's titles
        for (TelbetixDataColumn column : columns) {
            columnTitles.put(column.getName(), column.getTitle());
        }
    }

    @Override
    public void printTelbetixDataColumn(OutputStream out, TelbetixDataColumn col) {
        lastElementWritten = null;
        isNodeWritten      = true;
        isColumnWritten    = true;

        //Populate column's titles
        columnTitles.put(col.getName(), col.getTitle());
    }

    @Override
    public void printTelbetixDataRow(OutputStream out, TelbetixDataRow row) throws Exception {
        //Data header
        if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.ROW) != 0) {
            out.write(utf8Encode(",\"data\": ["));
            firstElement = true;
        }

        if (!firstElement) {
            out.write(utf8Encode(","));
        }

        //Prepare data for mapping using mapper
        Map<String, String> rowMap = new HashMap<>();
        row.getCells().forEach((key, cell) -> {
            // Decoded text is preferred over the raw value, and a key with a recorded title is
            // renamed; for example, cell "C1" under a column titled "Name" is written as "Name".
            // If two keys map to the same title, the later one overwrites the earlier.
            String value = cell.getDecode() != null ? cell.getDecode() : cell.getValue();
            if (columnTitles.get(key) != null) {
                key = columnTitles.get(key);
            }
            rowMap.put(key, value);

        });

        // Serialized through the inherited mapper; because rowMap is a HashMap, the keys come out
        // in no fixed order.
        out.write(mapper.writeValueAsBytes(rowMap));
        out.flush();

        firstElement       = false;
        lastElementWritten = DATA_TYPE.ROW;
        isRowWritten       = true;
    }

    @Override
    public void printTelbetixDataNode(OutputStream out, TelbetixDataNode node, boolean hasChildren) throws Exception {
        // If the last element recorded is a column, its array is closed before node data starts.
        if (lastElementWritten != null && lastElementWritten.compareTo(DATA_TYPE.COLUMN) == 0) {
            out.write(utf8Encode("]"));
        }

        if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.NODE) != 0) {
            out.write(utf8Encode(",\"data\": ["));
            firstElement = true;
        }

        if (!firstElement) {
            out.write(utf8Encode(","));
        }

        writeNodeJson(out, node);

        // With children, the node's object is left open and a children array is started, with
        // firstElement set to true so the first child gets no leading comma. This method does not
        // close either of them.
        if (hasChildren) {
            out.write(utf8Encode(",\"children\": ["));
            firstElement = true;
        } else {
            firstElement = false;
            out.write(utf8Encode("}"));
        }

        out.flush();
        lastElementWritten = DATA_TYPE.NODE;
        isNodeWritten      = true;
    }

    @Override
    protected void _printSetup(OutputStream out) {
        //There aren't property to be managed
    }

    @Override
    protected void _printRedirectFun(OutputStream out) {
        //There aren't property to be managed
    }

    @Override
    protected void _printLayout(OutputStream out) {
        //There aren't property to be managed
    }

    @Override
    protected void _printActions(OutputStream out) {
        //There aren't property to be managed
    }

    @Override
    protected void _printScheda(OutputStream out) {
        //There aren't property to be managed
    }


    @Override
    protected void _printButtons(OutputStream out) {
        //There aren't property to be managed
    }

    @Override
    protected void _printVariables(OutputStream out) {
        //There aren't property to be managed
    }

    /**
     * Writes each child as a closed object inside a children array. Because writeNodeJson calls
     * this method for every node, the whole subtree is written recursively; a node without
     * children adds nothing.
     */
    private void printChildNodes(OutputStream out, TelbetixDataNode node) throws Exception {
        if (node.getChildren().isEmpty()) {
            return;
        }

        out.write(utf8Encode(",\"children\": ["));

        boolean firstChild = true;
        for (TelbetixDataNode childNode : node.getChildren()) {
            if (!firstChild) {
                out.write(utf8Encode(","));
            }

            writeNodeJson(out, childNode);

            out.write(utf8Encode("}"));
            firstChild = false;
        }

        out.write(utf8Encode("]"));
    }
    
    private void writeNodeJson(OutputStream out, TelbetixDataNode node) throws Exception {
        // Opens the object but never closes it, so callers append "}" after any further fields.
        String value = node.getDecode() != null ? node.getDecode() : node.getValue();
        String key;
        TelbetixDataCell cell;
        String cellValue;

        out.write(utf8Encode("{"));

        String obj = "";
        if (node.getObj() != null) {
            // obj joins type and parameter with no separator: T "CN" and P "COL" give "CNCOL". A
            // node without an obj gets an empty string.
            obj = node.getObj().getT() + node.getObj().getP();
        }
        out.write(utf8Encode("\"obj\": " + jsonString(obj)));
        // id always holds the raw value, while value prefers the decoded text.
        out.write(utf8Encode(",\"id\": " + jsonString(node.getValue())));
        out.write(utf8Encode(",\"value\": " + jsonString(value)));

        Set<Map.Entry<String, TelbetixDataCell>> entries = node.getCells().entrySet();
        for (Map.Entry<String, TelbetixDataCell> entry : entries) {
            key = entry.getKey();
            cell = entry.getValue();
            cellValue = cell.getDecode() != null ? cell.getDecode() : cell.getValue();

            if (columnTitles.get(key) != null) {
                key = columnTitles.get(key);
            }

            out.write(utf8Encode("," + jsonString(key) + ": " + jsonString(cellValue)));
        }
        printChildNodes(out, node);

    }

    //Quoted and escaped JSON string; null is written as "null"
    private String jsonString(Object text) throws Exception {
        return mapper.writeValueAsString(String.valueOf(text));
    }

}
