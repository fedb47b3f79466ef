package com.telbetix.kokos.sdk.util;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.lang.LanguageManager;
import com.telbetix.kokos.sdk.util.exception.LocalizableException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TelbetixDataStructurePrinterTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void escapesJsonSpecialCharacters() {
        String in = "a\"b\\c\n\r\t\b\f\u0001\u0085é/";
        String out = new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(in), StandardCharsets.UTF_8);
        assertEquals("a\\\"b\\\\c\\n\\r\\t\\b\\f\\u0001\\u0085é/", out);
        assertNull(TelbetixDataStructurePrinter.escapeSpecialCharacters(null));
    }

    @Test
    void streamsTableAndRejectsColumnsAfterRows() throws Exception {
        Fun fun = Fun.fromString("F(EXB;SRV;LIS) INPUT([A(\"x\")])");
        TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter(LanguageManager.getInstance().init("en"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        printer.printTelbetixDataStructureInitialization(out, fun);
        printer.printTelbetixDataColumn(out, TelbetixDataColumnBuilder.builder().name("C1").title("First").build());
        printer.printTelbetixDataColumn(out, TelbetixDataColumnBuilder.builder().name("C2").title("Second").build());
        printer.printTelbetixDataRow(out, TelbetixDataRowBuilder.builder()
                .cell("C1", TelbetixDataCellBuilder.builder().obj("**", "", "v\"1").build())
                .cell("C2", TelbetixDataCellBuilder.builder().value("v2").decode("two").build()).build());
        printer.printTelbetixDataRow(out, TelbetixDataRowBuilder.builder()
                .cell("C1", TelbetixDataCellBuilder.builder().value("w1").build()).build());
        LocalizableException e = assertThrows(LocalizableException.class,
                () -> printer.printTelbetixDataColumn(out, TelbetixDataColumnBuilder.builder().name("C3").build()));
        assertEquals("Columns cannot be written after rows", e.getMessage());
        printer.printMessage(TelbetixMessageBuilder.builder().message("done")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO).mode(TelbetixMessage.TelbetixMessageMode.N).build());
        printer.printTelbetixDataStructureFinalization(out, fun);

        JsonNode json = JSON.readTree(out.toByteArray());
        assertEquals(fun.toString(), json.at("/serviceInfo/fun").asText());
        assertEquals(2, json.get("columns").size());
        assertEquals("v\"1", json.at("/rows/0/cells/C1/value").asText());
        assertEquals("two", json.at("/rows/0/cells/C2/decode").asText());
        assertEquals("w1", json.at("/rows/1/cells/C1/value").asText());
        assertEquals("done", json.at("/messages/0/message").asText());
        assertTrue(json.at("/debugInfo/executionTime_ms").isNumber());
    }

    @Test
    void finishesASchedaWithoutDSep() throws Exception {
        Fun fun = Fun.fromString("F(EXD;SRV;SCH)");
        TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter(LanguageManager.getInstance().init("en"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        printer.printTelbetixDataStructureInitialization(out, fun);
        TelbetixSch sch = new TelbetixSch();
        sch.setTitle("Card");
        printer.printTelbetixSch(sch);
        printer.printTelbetixDataStructureFinalization(out, fun);

        JsonNode json = JSON.readTree(out.toByteArray());
        assertEquals("Card", json.get("title").asText());
        assertEquals("", json.get("dSep").asText());
    }

    @Test
    void streamsNestedTreeInBothForms() throws Exception {
        Fun fun = Fun.fromString("F(TRE;SRV;TREE)");
        for (boolean core : new boolean[] {false, true}) {
            TelbetixDataStructurePrinter printer = TelbetixDataStructurePrinterManager.createPrinter(core);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            printer.printTelbetixDataStructureInitialization(out, fun);
            printer.printTelbetixDataNode(out, TelbetixDataNodeBuilder.builder().obj(new TelbetixDataObj("CN", "COL", "A")).value("A").build(), true);
            printer.printTelbetixDataNode(out, TelbetixDataNodeBuilder.builder().value("A1").build(), false);
            printer.printTelbetixDataNode(out, TelbetixDataNodeBuilder.builder().value("A2").build(), false);
            printer.printTelbetixDataNodeClosure(out);
            printer.printTelbetixDataNode(out, TelbetixDataNodeBuilder.builder().value("B").build(), false);
            printer.printTelbetixDataStructureFinalization(out, fun);

            JsonNode json = JSON.readTree(out.toByteArray());
            JsonNode nodes = json.get(core ? "data" : "children");
            assertEquals(2, nodes.size(), out.toString());
            assertEquals("A2", nodes.at("/0/children/1/value").asText());
            assertEquals("B", nodes.at("/1/value").asText());
            if (core) {
                assertEquals("CNCOL", nodes.at("/0/obj").asText());
            }
        }
    }
}
