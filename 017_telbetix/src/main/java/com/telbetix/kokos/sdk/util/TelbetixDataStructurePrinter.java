/*
 * Streams one JSON response object onto an OutputStream piece by piece instead of building it
 * whole. printTelbetixDataStructureInitialization opens the root object with its type and service
 * info. Columns, rows or tree nodes are then written as they arrive, and each call leaves its
 * array open for the next one. printTelbetixDataStructureFinalization closes the open array, adds
 * empty sections and writes the buffered extras: sch, layout, setup, actions, messages, variables,
 * buttons, redirect fun and cover. The print* setters only store those extras. lastElementWritten
 * and firstElement are the shared state that decide which array is open and whether a comma is
 * needed.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.DebugInfo;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixCover;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.util.exception.LocalizableException;
import com.telbetix.kokos.sdk.util.lang.UtilMessage;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class TelbetixDataStructurePrinter {

    /**
     * Passed to LocalizableException when a call-order rule is broken; it is null when the
     * no-argument constructor is used.
     */
    protected Language
            language;

    /**
     * Fragments appended at finalization for a section that was never opened, so the response
     * still carries that key with an empty array.
     */
    protected String
            EMPTY_ROW_FIELD=",\"rows\":[]",
            EMPTY_COLUMN_FIELD=",\"columns\":[]",
            EMPTY_NODE_FIELD=",\"children\":[]";

    /**
     * Set when initialization is written and read by finalization to compute the execution time,
     * so finalization throws a NullPointerException if initialization never ran.
     */
    protected java.time.Instant
            initialTimestamp;

    /**
     * Filled by printMessage and printTelbetixSch; written only at finalization, and only when
     * non-empty.
     */
    protected final List<TelbetixMessage>
            messages = new ArrayList<>();

    /**
     * Filled by printAction and printTelbetixSch; written at finalization when non-empty.
     */
    protected final List<TelbetixAction>
            actions = new ArrayList<>();

    /**
     * Filled by printVariable and printTelbetixSch; written at finalization when non-empty.
     */
    protected final List<TelbetixVariable>
            variables = new ArrayList<>();

    protected String
            redirectFun;

    protected TelbetixSch
            sch;

    protected TelbetixLayout
            layout;

    protected TelbetixSetup
            setup;

    /**
     * Filled by printButtons and printTelbetixSch and serialized as one array at finalization.
     */
    protected final List<TelbetixDataNode>
            buttons = new ArrayList<>();

    protected TelbetixCover
            cover;

    /**
     * True when the next item is the first in the currently open array, so no comma goes before
     * it. Columns, rows and nodes all share this flag: opening an array sets it to true and
     * writing an item sets it to false.
     */
    protected boolean firstElement = true;

    /**
     * Only equality between these constants is tested; compareTo(...) == 0 in the code means the
     * same constant.
     */
    protected enum DATA_TYPE{
        COLUMN,
        ROW,
        NODE
    }

    /**
     * Kind of array currently open in the output; null means no columns, rows or children array
     * has been started. Finalization writes a closing bracket only when this is non-null.
     */
    protected TelbetixDataStructurePrinter.DATA_TYPE
            lastElementWritten;

    /**
     * The first two flags make initialization and finalization write at most once. The other three
     * record whether a columns, rows or children array was ever opened, so finalization knows
     * which empty fields to add.
     */
    protected boolean
            isInitializationWritten = false,
            isFinalizationWritten = false,
            isColumnWritten = false,
            isRowWritten = false,
            isNodeWritten = false;

    /**
     * Set to omit null properties, so every object serialized through it (columns, rows, leaf
     * nodes, debug info and the buffered extras) leaves out its null fields. It also turns plain
     * strings into quoted, escaped JSON strings.
     */
    protected final ObjectMapper
            mapper;

    /**
     * Returns the live instance that finalization fills with timestamps, execution time and
     * runtime metadata, so it holds those values only after finalization.
     */
    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    protected DebugInfo
            debugInfo = new DebugInfo();

    public TelbetixDataStructurePrinter() {
        this(null);
    }

    public TelbetixDataStructurePrinter(Language language) {
        this.language = language;
        mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static byte[] utf8Encode(final String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] escapeSpecialCharacters(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder escapedJson = new StringBuilder();

        for (char c : input.toCharArray()) {
            switch (c) {
                case '"':
                    escapedJson.append("\\\"");
                    break;
                case '\\':
                    escapedJson.append("\\\\");
                    break;
                case '\b':
                    escapedJson.append("\\b");
                    break;
                case '\f':
                    escapedJson.append("\\f");
                    break;
                case '\n':
                    escapedJson.append("\\n");
                    break;
                case '\r':
                    escapedJson.append("\\r");
                    break;
                case '\t':
                    escapedJson.append("\\t");
                    break;
                default:
                    if (c < ' ' || (c >= '\u007F' && c <= '\u009F')) {
                        String unicode = String.format("\\u%04x", (int) c);
                        escapedJson.append(unicode);
                    } else {
                        escapedJson.append(c);
                    }
                    break;
            }
        }
        return utf8Encode(escapedJson.toString());
    }

    /**
     * Opens the root object and leaves it open for later fields, then stamps the start time. A
     * component of "*" makes this method and finalization write nothing, and repeated calls are
     * ignored.
     */
    public void printTelbetixDataStructureInitialization(final OutputStream out, final Fun fun) throws Exception {
        if(fun.getComponent().equals("*"))
            return;
        if(!isInitializationWritten) {
            initialTimestamp = java.time.Instant.now();
            TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
            out.write(utf8Encode("{\"type\": \""));
            out.write(utf8Encode(type.getDescription()));
            out.write(utf8Encode("\""));
            out.write(utf8Encode(",\"serviceInfo\": {"));
            out.write(utf8Encode("\"fun\":"));
            // Serializing the string form through the mapper produces a quoted, escaped JSON
            // string value.
            out.write(mapper.writeValueAsBytes(fun.toString()));
            out.write(utf8Encode(",\"serviceName\":\"" + fun.getService() + "\""));
            out.write(utf8Encode("}"));
            isInitializationWritten = true;
        }
    }

    /**
     * Closes the root object opened by initialization. Which sections are written depends on the
     * structure type looked up from the Fun's component code.
     */
    public void printTelbetixDataStructureFinalization(final OutputStream out, final Fun fun) throws Exception {
        if(fun.getComponent().equals("*"))
            return;
        if(!isFinalizationWritten) {
            TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
            switch (type) {
                // Tree: closes the children array left open by the last node, or adds an empty
                // children array when no node was ever printed.
                case TRE -> {
                    if(lastElementWritten != null)
                        out.write(utf8Encode("]"));
                    if(!isNodeWritten)
                        out.write(utf8Encode(EMPTY_NODE_FIELD));
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                    _printRedirectFun(out);
                }
                // Table: closes whichever array is open, then adds empty columns and rows arrays
                // for those never started. For example, columns written with no row gives
                // ..."columns": [...],"rows":[] before the buffered extras.
                case EXB -> {
                    if(lastElementWritten != null)
                        out.write(utf8Encode("]"));
                    if(!isColumnWritten)
                        out.write(utf8Encode(EMPTY_COLUMN_FIELD));
                    if(!isRowWritten)
                        out.write(utf8Encode(EMPTY_ROW_FIELD));
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                    _printRedirectFun(out);
                    _printCover(out);
                }
                // These types stream no array here; their content comes from the stored sch
                // fields, followed by the buffered extras.
                case EXD, RAW -> {
                    _printScheda(out);
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                    _printRedirectFun(out);
                }
                case FBK -> {
                    _printScheda(out);
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                    _printRedirectFun(out);
                }
            }
            // The execution time covers the span from initialization to this point in
            // milliseconds. debugInfo is the last field before the brace that closes the root
            // object.
            java.time.Instant finalTimestamp = java.time.Instant.now();
            debugInfo.setInitialTimestamp(initialTimestamp.toString());
            debugInfo.setFinalTimestamp(finalTimestamp.toString());
            debugInfo.setExecutionTime_ms(initialTimestamp.until(finalTimestamp, ChronoUnit.MILLIS));
            debugInfo.setRuntime(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata());
            out.write(utf8Encode(",\"debugInfo\": "));
            out.write(mapper.writeValueAsBytes(debugInfo));
            out.write(utf8Encode("}"));
            out.flush();
            isFinalizationWritten = true;
        }
    }

    /**
     * Writes one tree node. Without children the node is serialized whole; with children its
     * object and children array are left open, and printTelbetixDataNodeClosure must be called once
     * for each such node. Nodes after rows are rejected.
     */
    public void printTelbetixDataNode(final OutputStream out, final TelbetixDataNode node, final boolean hasChildren) throws Exception {
        if (lastElementWritten == DATA_TYPE.ROW)
            throw new LocalizableException(language, UtilMessage.PRINTER_NODES_AFTER_ROWS);
        // A node that directly follows columns first closes the columns array.
        if(lastElementWritten!=null && lastElementWritten.compareTo(DATA_TYPE.COLUMN) == 0)
            out.write(utf8Encode("]"));
        // The first node opens the top-level children array. After a node with children,
        // lastElementWritten is already NODE and that node's own children array is open, so the
        // next node goes into it rather than opening a new one.
        if(lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.NODE) != 0) {
            out.write(utf8Encode(",\"children\": ["));
            firstElement = true;
        }
        if(!hasChildren) {
            if (!firstElement)
                out.write(utf8Encode(","));
            out.write(mapper.writeValueAsBytes(node));
            firstElement = false;
        }
        else{
            // Here the fields are written by hand rather than through the mapper, so the object
            // and its children array can stay open. Each field ends with a comma, which stays
            // valid because the children key always follows.
            if (!firstElement)
                out.write(utf8Encode(","));
            out.write(utf8Encode("{"));
            //VALUE
            out.write(utf8Encode("\"value\": \""));
            // The value key is always present; a null value comes out as an empty string.
            if(node.getValue()!=null)
                out.write(escapeSpecialCharacters(node.getValue()));
            out.write(utf8Encode("\","));
            //obj
            if(node.getObj()!=null) {
                out.write(utf8Encode("\"obj\": "));
                out.write(mapper.writeValueAsBytes(node.getObj()));
                out.write(utf8Encode(","));
            }
            //decode
            if(node.getDecode()!=null) {
                out.write(utf8Encode("\"decode\": "));
                out.write(mapper.writeValueAsBytes(node.getDecode()));
                out.write(utf8Encode(","));
            }
            //CELLS
            if(node.getCells()!=null) {
                out.write(utf8Encode("\"cells\": "));
                out.write(mapper.writeValueAsBytes(node.getCells()));
                out.write(utf8Encode(","));
            }
            //ICON
            if(node.getIcon()!=null) {
                out.write(utf8Encode("\"icon\": \""));
                out.write(escapeSpecialCharacters(node.getIcon()));
                out.write(utf8Encode("\","));
            }
            //FUN
            if(node.getFun()!=null){
                out.write(utf8Encode("\"fun\": \""));
                out.write(escapeSpecialCharacters(node.getFun()));
                out.write(utf8Encode("\","));
            }
            //DISABLED
            if(node.isDisabled()!=null) {
                out.write(utf8Encode("\"disabled\": "));
                out.write(utf8Encode(node.isDisabled()?"true":"false"));
                out.write(utf8Encode(","));
            }
            //SHAPE
            if(node.getShape()!=null) {
                out.write(utf8Encode("\"shape\": \""));
                out.write(utf8Encode(node.getShape()));
                out.write(utf8Encode("\","));
            }
            //FORCEDLEAF
            if(node.isForcedLeaf()!=null) {
                out.write(utf8Encode("\"forcedLeaf\": "));
                out.write(utf8Encode(node.isForcedLeaf()?"true":"false"));
                out.write(utf8Encode(","));
            }
            //DATA
            if(node.getData()!=null) {
                out.write(utf8Encode("\"data\": "));
                out.write(mapper.writeValueAsBytes(node.getData()));
                out.write(utf8Encode(","));
            }
            //NAME
            if(node.getName()!=null && !node.getName().isBlank()) {
                // Written only when the name is non-blank, so names made only of whitespace are
                // dropped.
                out.write(utf8Encode("\"name\": \""));
                out.write(escapeSpecialCharacters(node.getName()));
                out.write(utf8Encode("\","));
            }
            //OPTIONS
            if(node.getOptions()!=null) {
                out.write(utf8Encode("\"options\": "));
                out.write(mapper.writeValueAsBytes(node.getOptions()));
                out.write(utf8Encode(","));
            }
            //STYLENAME
            if(node.getStyleName()!=null) {
                out.write(utf8Encode("\"styleName\": "));
                out.write(mapper.writeValueAsBytes(node.getStyleName()));
                out.write(utf8Encode(","));
            }
            //CHILDREN
            out.write(utf8Encode("\"children\": ["));
            // The first child needs no comma before it. The closure later sets firstElement to
            // false, so a sibling written after the closed node gets one.
            firstElement = true;
        }
        out.flush();
        lastElementWritten=DATA_TYPE.NODE;
        isNodeWritten = true;
    }

    /**
     * Closes the children array and the object of the innermost node still open, and leaves
     * lastElementWritten at NODE so later nodes continue in the parent's array. Example: node A
     * with children, leaf B, then closure gives {"value": "A",..."children": [{B}]}, and a
     * following leaf C is preceded by a comma.
     */
    public void printTelbetixDataNodeClosure(final OutputStream out) throws Exception {
        out.write(utf8Encode("]}"));
        out.flush();
        firstElement = false;
    }

    /**
     * An empty list still opens a columns array and marks it as written, so a later row or
     * finalization closes it as an empty array. A non-empty list is written one column at a time,
     * with the order checks of printTelbetixDataColumn.
     */
    public void printTelbetixDataColumns(final OutputStream out, final List<TelbetixDataColumn> columns) throws Exception {
        if(columns.isEmpty()){
            out.write(utf8Encode(",\"columns\": ["));

            lastElementWritten = DATA_TYPE.COLUMN;
            isColumnWritten = true;
        }
        else {
            for (TelbetixDataColumn col : columns) {
                printTelbetixDataColumn(out, col);
            }
        }
    }

    /**
     * Columns must come before any node or row. The first column opens the array and later columns
     * are separated by commas.
     */
    public void printTelbetixDataColumn(final OutputStream out, final TelbetixDataColumn col) throws Exception{
        if(lastElementWritten == DATA_TYPE.NODE)
            throw new LocalizableException(language, UtilMessage.PRINTER_COLUMNS_AFTER_NODES);
        if(lastElementWritten == DATA_TYPE.ROW)
            throw new LocalizableException(language, UtilMessage.PRINTER_COLUMNS_AFTER_ROWS);
        if(lastElementWritten == null) {
            out.write(utf8Encode(",\"columns\": ["));
            firstElement = true;
        }
        if(!firstElement)
            out.write(utf8Encode(","));
        out.write(mapper.writeValueAsBytes(col));
        out.flush();
        firstElement = false;

        lastElementWritten = DATA_TYPE.COLUMN;
        isColumnWritten = true;
    }

    public void printTelbetixDataRow(final OutputStream out, final TelbetixDataRow row) throws Exception{
        // A row that follows columns closes the columns array and opens the rows array; later rows
        // are appended to that array with commas.
        if(lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.ROW)!=0) {
            out.write(utf8Encode("]"));
            out.write(utf8Encode(",\"rows\": ["));
            firstElement = true;
        }
        if(!firstElement)
            out.write(utf8Encode(","));
        out.write(mapper.writeValueAsBytes(row));
        out.flush();
        firstElement = false;

        lastElementWritten = DATA_TYPE.ROW;
        isRowWritten = true;
    }

    /**
     * Writes a data field holding the given text as a JSON string. It does not change
     * lastElementWritten or firstElement.
     */
    public void printTelbetixRawData(final OutputStream out,final String xml) throws Exception {
        out.write(utf8Encode(",\"data\":"));
        out.write(mapper.writeValueAsBytes(xml));
    }

    /**
     * Like the setters below, this only stores the value; nothing reaches the stream until
     * finalization.
     */
    public void printButtons(final List<TelbetixDataNode> buttons) {
        this.buttons.addAll(buttons);
    }

    /**
     * Keeps this sch for _printScheda and merges its actions, buttons, variables and messages into
     * the shared lists. A second call replaces the sch, but the lists keep both sets.
     */
    public void printTelbetixSch(final TelbetixSch sch) {
        this.sch = sch;
        if(sch.getActions()!=null)
            this.actions.addAll(sch.getActions());
        if(sch.getButtons()!=null)
            this.buttons.addAll(sch.getButtons());
        if(sch.getVariables()!=null)
            this.variables.addAll(sch.getVariables());
        if(sch.getMessages()!=null)
            this.messages.addAll(sch.getMessages());
    }

    public void printTelbetixLayout(final TelbetixLayout lay) {
        layout = lay;
    }

    public void printAction(final TelbetixAction... actions) {
        // List.of throws a NullPointerException for a null element before anything is added.
        this.actions.addAll(List.of(actions));
    }

    public void printSetup(final TelbetixSetup setup) {
        this.setup = setup;
    }

    public void printMessage(final TelbetixMessage... messages) {
        this.messages.addAll(List.of(messages));
    }

    public void printVariable(final TelbetixVariable... variable) {
        this.variables.addAll(List.of(variable));
    }

    public void printRedirectFun(String redirectFun) {
        this.redirectFun = redirectFun;
    }

    public void printCover(TelbetixCover cover) {
        this.cover = cover;
    }

    public List<TelbetixMessage> getMessages() {
        return messages;
    }

    /**
     * Each _print helper writes a leading comma and its key, relying on the root object already
     * holding fields from initialization. Empty lists and null values are skipped entirely.
     */
    protected void _printMessages(final OutputStream out) throws Exception {
        if(!messages.isEmpty()) {
            out.write(utf8Encode(",\"messages\":"));
            out.write(mapper.writeValueAsBytes(messages));
        }
    }

    protected void _printActions(final OutputStream out) throws Exception {
        if(!actions.isEmpty()) {
            out.write(utf8Encode(",\"actions\":"));
            out.write(mapper.writeValueAsBytes(actions));
        }
    }

    protected void _printSetup(final OutputStream out) throws Exception {
        if(setup!=null) {
            out.write(utf8Encode(",\"setup\":"));
            out.write(mapper.writeValueAsBytes(setup));
        }
    }

    protected void _printLayout(final OutputStream out) throws Exception {
        if(layout!=null) {
            out.write(utf8Encode(",\"layout\":"));
            out.write(mapper.writeValueAsBytes(layout));
        }
    }

    /**
     * Writes the stored sch's fields directly into the root object: text fields go through
     * escapeSpecialCharacters, and structured ones through the mapper. Nothing is written when no
     * sch was given.
     */
    protected void _printScheda(final OutputStream out) throws Exception {
        if(sch!=null){
            if(sch.getInfo()!=null){
                out.write(utf8Encode(",\"info\":\""));
                out.write(escapeSpecialCharacters(sch.getInfo()));
                out.write(utf8Encode("\""));
            }
            if(sch.getId()!=null){
                out.write(utf8Encode(",\"id\":\""));
                out.write(escapeSpecialCharacters(sch.getId()));
                out.write(utf8Encode("\""));
            }
            if(sch.getTitle()!=null){
                out.write(utf8Encode(",\"title\":\""));
                out.write(escapeSpecialCharacters(sch.getTitle()));
                out.write(utf8Encode("\""));
            }
            if(sch.getLayout()!=null){
                out.write(utf8Encode(",\"layout\":\""));
                out.write(escapeSpecialCharacters(sch.getLayout()));
                out.write(utf8Encode("\""));
            }
            if(sch.getLaySetup()!=null){
                out.write(utf8Encode(",\"laySetup\":"));
                out.write(mapper.writeValueAsBytes(sch.getLaySetup()));
            }
            if(sch.getDynamisms()!=null){
                out.write(utf8Encode(",\"dynamisms\":"));
                out.write(mapper.writeValueAsBytes(sch.getDynamisms()));
            }
            // dSep, sections and styles are written even when null; a null dSep is written as an
            // empty string.
            out.write(utf8Encode(",\"dSep\":\""));
            if(sch.getdSep()!=null)
                out.write(escapeSpecialCharacters(sch.getdSep()));
            out.write(utf8Encode("\""));
            out.write(utf8Encode(",\"sections\":"));
            out.write(mapper.writeValueAsBytes(sch.getSections()));
            out.write(utf8Encode(",\"styles\":"));
            out.write(mapper.writeValueAsBytes(sch.getStyles()));
            out.flush();
        }
    }

    protected void _printButtons(final OutputStream out) throws Exception {
        if(!buttons.isEmpty()) {
            out.write(utf8Encode(",\"buttons\":"));
            out.write(mapper.writeValueAsBytes(buttons));
        }
    }

    protected void _printVariables(final OutputStream out) throws Exception {
            if(!variables.isEmpty()) {
                out.write(utf8Encode(",\"variables\":"));
                out.write(mapper.writeValueAsBytes(variables));
            }
    }

    protected void _printRedirectFun(final OutputStream out) throws Exception {
        if(redirectFun!=null){
            out.write(utf8Encode(",\"redirectFun\":"));
            out.write(mapper.writeValueAsBytes(redirectFun));
        }
    }

    protected void _printCover(final OutputStream out) throws Exception {
        if(cover!=null){
            out.write(utf8Encode(",\"cover\":"));
            out.write(mapper.writeValueAsBytes(cover));
        }
    }
}
