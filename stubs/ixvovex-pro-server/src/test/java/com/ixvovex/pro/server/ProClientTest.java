package com.ixvovex.pro.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.api.config.JobConfig;
import com.ixvovex.pro.api.config.ProcedureCall;
import com.ixvovex.pro.api.config.ServerConfig;
import com.ixvovex.pro.api.constant.InteractiveJobEvent;
import com.ixvovex.pro.api.impl.Job;
import com.ixvovex.pro.api.impl.JobInteractor;
import com.ixvovex.pro.api.impl.Server;
import com.ixvovex.pro.api.parameter.Parameter;
import com.ixvovex.pro.api.parameter.StringParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client API of 010_ixvovex against the job server stand-in, over tcp on 127.0.0.1. */
class ProClientTest {

    private static ProServerStandIn proServer;
    private Server server;

    @BeforeAll
    static void startServer() {
        proServer = new ProServerStandIn(0, "ann", "secret");
    }

    @AfterAll
    static void stopServer() {
        proServer.stop();
    }

    @BeforeEach
    void connect() {
        server = Server.createConnection(new ServerConfig("ann", "secret", "test", proServer.getUri()));
    }

    @AfterEach
    void disconnect() {
        server.closeConnection();
    }

    @Test
    void refusesAWrongPassword() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> Server.createConnection(new ServerConfig("ann", "guess", "test", proServer.getUri())));
        Throwable cause = e;
        while (!(cause instanceof UserException)) {
            cause = cause.getCause();
        }
        assertEquals(1, ((UserException) cause).getCode());
    }

    @Test
    void runsAJobThatCallsBackAndFinishes() {
        Parameter weights = new Parameter(1);
        weights.add(new String[]{"i1"}, 2.5);
        JobInteractor interactor = new JobInteractor(100);
        Job job = server.scheduleJob(new JobConfig("project", "1.0",
                new ProcedureCall("solve", new StringParameter("fast"), weights)), interactor);

        assertEquals(InteractiveJobEvent.ProcedureCall, job.waitForEvent(10_000));
        ProcedureCall call = job.firstIncomingProcedureCall();
        assertEquals("solve", call.getProcedureName());
        assertEquals("fast", ((StringParameter) call.getProcedureArguments().get(0)).getData().get(0).getValue());
        Parameter echoed = (Parameter) call.getProcedureArguments().get(1);
        assertArrayEquals(new String[]{"i1"}, echoed.getData().get(0).getTuple());
        assertEquals(2.5, echoed.getData().get(0).getValue());
        assertEquals(InteractiveJobEvent.Finished, job.waitForEvent(10_000));
        assertEquals(1, server.getCurrentJobs().length);
    }

    @Test
    void uploadsDownloadsAndDeletesAFile(@TempDir Path tmp) throws Exception {
        byte[] content = new byte[3 * 1024 * 1024 + 17];
        new Random(1).nextBytes(content);
        Path local = Files.write(tmp.resolve("data.bin"), content);
        String storagePath = "results" + File.separator + "run1" + File.separator + "data.bin";

        server.uploadLocalFileToStorage(local.toString(), storagePath);
        Path copy = tmp.resolve("copy.bin");
        server.downloadStorageFileToLocalFile(storagePath, copy.toString());
        assertArrayEquals(content, Files.readAllBytes(copy));

        server.deleteFileFromStorage(storagePath);
        assertThrows(IllegalArgumentException.class,
                () -> server.downloadStorageFileToLocalFile(storagePath, tmp.resolve("gone.bin").toString()));
        assertTrue(Files.exists(local));
    }
}
