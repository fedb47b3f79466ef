package com.telbetix.kokos.sdk.fun;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FunTest {

    @Test
    void parsesSectionsObjectsAndNestedInput() throws Exception {
        Fun fun = Fun.fromString("F(EXB;WS_178_01;RUN.JOB) 1(CN;COL;A;B) 3(OG;;K1) INPUT([JOB_NAME(load)][PARAMETERS([P1(f(x))])]) NOTIFY(n)");
        assertEquals("EXB", fun.getComponent());
        assertEquals("WS_178_01", fun.getService());
        assertEquals("RUN.JOB", fun.getFunction());
        assertEquals("CN", fun.getObj1().getT());
        assertEquals("A;B", fun.getObj1().getK());
        assertTrue(fun.getObj2().isEmpty());
        assertEquals("K1", fun.getObj3().getK());
        assertEquals("[JOB_NAME(load)][PARAMETERS([P1(f(x))])]", fun.getINPUT());
        assertEquals("n", fun.getNOTIFY());
        assertEquals("", fun.getP());
        assertEquals(fun.toString(), Fun.fromString(fun.toString()).toString());
    }

    @Test
    void rejectsMalformedFuns() {
        for (String bad : new String[] {"", "1(;;) INPUT(x)", "F(EXB;SRV)", "F(EXB;SRV;F) INPUT(a(b)", "F(EXB;SRV;F) XX(1)",
                "F(EXB;SRV;F) INPUT(a) INPUT(b)", "F(EXB;SRV;F) junk"}) {
            assertThrows(Exception.class, () -> Fun.fromString(bad), bad);
        }
    }
}
