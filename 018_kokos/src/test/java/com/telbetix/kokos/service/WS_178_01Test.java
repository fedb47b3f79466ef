package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import local.stubs.microexecutor.MicroExecutorStandIn;
import local.stubs.pdi.PdiServerStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Funs dispatched by ServiceCaller to WS_178_01, which drives the PDI server stand-in.
 */
class WS_178_01Test {

    private static final ObjectMapper JSON = new ObjectMapper();

    private PdiServerStandIn pdi;
    private ExecutionContext context;

    @BeforeEach
    void start() throws Exception {
        pdi = new PdiServerStandIn(0, List.of("load", "clean"), 300);
        pdi.start();
        System.setProperty("PDI_SERVER_URL", "http://127.0.0.1:" + pdi.getPort());
        context = new ExecutionContext();
        context.setServiceCaller(new ServiceCaller());
    }

    @AfterEach
    void stop() {
        pdi.stop();
        System.clearProperty("PDI_SERVER_URL");
        System.clearProperty("PDI_CALLER_TYPE");
    }

    private JsonNode call(String fun) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        context.getServiceCaller().dispatch(Fun.fromString(fun), context, out, false);
        return JSON.readTree(out.toByteArray());
    }

    private String runLoad() throws Exception {
        JsonNode json = call("F(TRE;WS_178_01;RUN.JOB) INPUT([JOB_NAME(load)][PARAMETERS([DAY(2024-01-31)][MODE(full)])])");
        return json.at("/children/0/value").asText();
    }

    @Test
    void runJobStartsTheJobWithItsParameters() throws Exception {
        String id = runLoad();
        PdiServerStandIn.Run run = pdi.getRuns().iterator().next();
        assertEquals(run.id(), id);
        assertEquals("load", run.name());
        assertEquals(Map.of("DAY", "2024-01-31", "MODE", "full"), run.parameters());
    }

    @Test
    void jobStatusTellsRunningFromFinished() throws Exception {
        String id = runLoad();
        String sts = "F(TRE;WS_178_01;JOB.STS) INPUT([JOB_NAME(load)][JOB_ID(" + id + ")])";
        assertEquals("1", call(sts).at("/children/0/value").asText());
        Thread.sleep(400);
        assertEquals("0", call(sts).at("/children/0/value").asText());
    }

    @Test
    void jobListShowsJobsByNameAndActivity() throws Exception {
        String id = runLoad();
        call("F(TRE;WS_178_01;RUN.JOB) INPUT([JOB_NAME(clean)])");
        JsonNode all = call("F(EXB;WS_178_01;JOB.LIS) INPUT([JOB_NAME(load; other)][ONLY_ACT(N)])");
        assertEquals(5, all.get("columns").size());
        assertEquals(1, all.get("rows").size());
        assertEquals(id, all.at("/rows/0/cells/JOBID/value").asText());
        assertEquals("Running", all.at("/rows/0/cells/JOBSTATUS/value").asText());
        assertTrue(all.at("/rows/0/cells/JOBURL/value").asText().contains(id));
        assertEquals(2, call("F(EXB;WS_178_01;JOB.LIS) INPUT([ONLY_ACT(N)])").get("rows").size());
        Thread.sleep(400);
        JsonNode active = call("F(EXB;WS_178_01;JOB.LIS) INPUT([JOB_NAME(load)])");
        assertEquals(0, active.get("rows").size());
    }

    @Test
    void pentahoServerIsUsedWhenConfigured() throws Exception {
        System.setProperty("PDI_CALLER_TYPE", "PENTAHO");
        String id = runLoad();
        assertEquals(pdi.getRuns().iterator().next().id(), id);
        JsonNode list = call("F(EXB;WS_178_01;JOB.LIS) INPUT([ONLY_ACT(N)])");
        assertEquals(4, list.get("columns").size());
        assertEquals("load", list.at("/rows/0/cells/JOBNAME/value").asText());
        assertEquals("1", call("F(TRE;WS_178_01;JOB.STS) INPUT([JOB_NAME(load)][JOB_ID(" + id + ")])").at("/children/0/value").asText());
    }

    @Test
    void errorsBecomeErrorMessages() throws Exception {
        assertError("F(TRE;WS_178_01;RUN.JOB)", "PDI call data has not been passed in the input field.");
        assertError("F(TRE;WS_178_01;RUN.JOB) INPUT([JOB_NAME(nope)])", "Error launching job on PDI Engine");
        assertError("F(TRE;WS_178_01;JOB.STS) INPUT([JOB_NAME(load)][JOB_ID(x)])", "Error getting job status on PDI server");
        assertError("F(TRE;WS_178_01;NO.FUN) INPUT(x)", "Function NO.FUN not found");
        // an unknown service goes to the fallback service
        assertError("F(EXB;NOPE;ANY)", "Service NOPE is not available");
        // executeFun turns an error message into an exception
        Exception e = assertThrows(Exception.class, () -> context.executeFun(Fun.fromString("F(TRE;WS_178_01;RUN.JOB)"), TelbetixDataStructure.class));
        assertTrue(e.getMessage().contains("PDI call data has not been passed"));
    }

    private void assertError(String fun, String text) throws Exception {
        JsonNode msg = call(fun).at("/messages/0");
        assertEquals("ERROR", msg.get("gravity").asText(), fun);
        assertTrue(msg.get("message").asText().contains(text), msg.toString());
    }

    @Test
    void aliasesAndAuthorizationServiceAreApplied() throws Exception {
        context.getApp().getRegistry().getAliases().put("PDI", "WS_178_01");
        context.getApp().getRegistry().getAuthorizations().put("WS_178_01", "AUTH_TEST");
        context.getUser().setUsername(" bob ");
        assertError("F(TRE;PDI;RUN.JOB) INPUT([JOB_NAME(load)])", "BOB may not call WS_178_01");
        assertTrue(pdi.getRuns().isEmpty());
        context.getUser().setUsername("alice");
        assertFalse(call("F(TRE;PDI;RUN.JOB) INPUT([JOB_NAME(load)])").at("/children/0/value").asText().isEmpty());
    }

    @Test
    void funForAnotherMicroExecutorIsPostedToIt() throws Exception {
        MicroExecutorStandIn me2 = new MicroExecutorStandIn(0, "ME2");
        me2.start();
        try {
            context.getApp().getRegistry().getHandlers().put("ME2", "http://127.0.0.1:" + me2.getPort());
            context.getApp().getRegistry().getServices().put("WS_178_01", "ME2");
            String id = runLoad();
            assertEquals(pdi.getRuns().iterator().next().id(), id);
            assertEquals(Map.of("DAY", "2024-01-31", "MODE", "full"), pdi.getRuns().iterator().next().parameters());

            context.getApp().getRegistry().getServices().put("WS_178_01", "ME9");
            assertError("F(TRE;WS_178_01;RUN.JOB) INPUT([JOB_NAME(load)])", "Handler ME9 not defined");
        } finally {
            me2.stop();
        }
    }
}
