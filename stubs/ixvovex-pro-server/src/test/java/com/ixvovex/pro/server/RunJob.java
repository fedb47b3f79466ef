package com.ixvovex.pro.server;

import com.ixvovex.pro.api.config.JobConfig;
import com.ixvovex.pro.api.config.ProcedureCall;
import com.ixvovex.pro.api.config.ServerConfig;
import com.ixvovex.pro.api.impl.Job;
import com.ixvovex.pro.api.impl.JobInteractor;
import com.ixvovex.pro.api.impl.Server;
import com.ixvovex.pro.api.parameter.StringParameter;

/**
 * A client run in a JVM of its own (011's test starts it): RunJob endpoint user password [file]
 * connects, runs the procedure "solve" and prints the job's events; a file is uploaded to the
 * storage and downloaded back to file.copy.
 */
public class RunJob {

    public static void main(String[] args) {
        Server server = Server.createConnection(new ServerConfig(args[1], args[2], "test", args[0]));
        try {
            Job job = server.scheduleJob(new JobConfig("project", "1.0",
                    new ProcedureCall("solve", new StringParameter("fast"))), new JobInteractor(100));
            System.out.println(job.waitForEvent(10_000));
            System.out.println(job.firstIncomingProcedureCall().getProcedureName());
            System.out.println(job.waitForEvent(10_000));
            if (args.length > 3) {
                server.uploadLocalFileToStorage(args[3], "upload.bin");
                server.downloadStorageFileToLocalFile("upload.bin", args[3] + ".copy");
            }
        } finally {
            server.closeConnection();
        }
        System.exit(0);
    }
}
