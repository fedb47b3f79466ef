/*
 * Exposes three service functions that drive a PDI engine: start a job, report one job's state,
 * and list jobs as a table. Each function follows the same path: reject an empty INPUT with an
 * error message, parse INPUT as bracketed key/value pairs, call the shared pdiCaller, then write a
 * data node, a set of columns and rows, or an error message. The caller implementation is fixed in
 * the constructor from PDIUtils.getPDICallerType(). Exceptions raised inside each function's try
 * block are turned into messages instead of reaching the caller.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.pdi.caller.AbstractPDICaller;
import com.telbetix.kokos.pdi.caller.PDICallerResponse;
import com.telbetix.kokos.pdi.caller.PDIJobStatus;
import com.telbetix.kokos.pdi.caller.apache.HopPDICaller;
import com.telbetix.kokos.pdi.caller.pentaho.PentahoPDICaller;
import com.telbetix.kokos.pdi.utils.PDIUtils;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>PDI Launcher</h1>
 * <p> Service that allows to call the PDI engine to start a job. </p>
 * <p> The PDI caller (HOP or PENTAHO) is chosen by {@link PDIUtils#getPDICallerType()}. </p>
 *
 * <h2>Provided functions</h2>
 *  <ul>
 *      <li><b>RUN.JOB</b>: used to call the PDICaller directly to run the specified job.
 *          <p><i>Input parameters: </i></p>
 *          <ul>
 *              <li>JOB_NAME - Name of the job to start</li>
 *              <li>PARAMETERS - list of input parameters to pass to the PDI job</li>
 *          </ul>
 *      </li>
 *      <li><b>JOB.STS</b>: returns the status of a running job ("0" if finished, "1" otherwise).
 *          <p><i>Input parameters: </i></p>
 *          <ul>
 *              <li>JOB_NAME - Name of the job</li>
 *              <li>JOB_ID - ID of the job</li>
 *          </ul>
 *      </li>
 *      <li><b>JOB.LIS</b>: returns the list of the jobs on the PDI engine, along with
 *          their status.
 *          <p><i>Input parameters: </i></p>
 *          <ul>
 *              <li>JOB_NAME - Jobs to retrieve from the PDI engine, separated by ";"</li>
 *              <li>ONLY_ACT - if "N" all jobs are listed, otherwise only the active ones.
 *              </li>
 *          </ul>
 *      </li>
 *  </ul>
 *
 */
@DocsService(name = "WS_178_01", description = "PDI integration")
public class WS_178_01 extends KokosService {

    /**
     * Set once per service instance in the constructor and shared by all three functions; it is
     * never reassigned.
     */
    private final AbstractPDICaller pdiCaller;
    private static final Logger LOGGER = LoggerFactory.getLogger(WS_178_01.class);

    public WS_178_01() {
        // Only PENTAHO selects the Pentaho caller; every other value, including null, falls
        // through to the Hop caller.
        if (PDIUtils.getPDICallerType() == AbstractPDICaller.PdiType.PENTAHO) {
            this.pdiCaller = new PentahoPDICaller();
        } else {
            this.pdiCaller = new HopPDICaller();
        }
    }

    /**
     * Starts the named job and answers with the engine's job id as a single data node, or with one
     * error message.
     */
    @ServiceMethod("RUN.JOB")
    public void runJob(Fun fun, ExecutionContext executionContext) throws Exception {

        LOGGER.info("Request fun: {}", fun.toString());

        // A null or empty INPUT ends the call after one error message; nothing else is written and
        // the engine is not contacted.
        if (null == fun.getINPUT() || fun.getINPUT().isEmpty()) {
            LOGGER.error("PDI call data has not been passed in the input field for RUN.JOB.");
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("PDI call data has not been passed in the input field.")
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
            return;
        }

        try {
            // A key missing from INPUT yields null from the map, so a request without JOB_NAME
            // still reaches pdiCaller with a null job name.
            Map<String, String> inputMap = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
            String job = inputMap.get("JOB_NAME");
            String parameters = inputMap.get("PARAMETERS");

            LOGGER.info("Attempting to run job: {}", job);

            // The PARAMETERS value is parsed again with the same bracket syntax, so job parameters
            // are key/value pairs nested inside the outer INPUT.
            PDICallerResponse response = pdiCaller.runJob(job, RegexManager.parseKeyValueBetweenBrackets(parameters));

            // Only an exact 200 counts as success; any other code, such as 201 or 500, is reported
            // together with the engine's raw response text.
            if (response.getResponseCode() == 200) {
                LOGGER.info("Job execution request successful. PDI server job ID: {}", response.getJobId());
                // On success the engine's job id is the single returned value, the same kind of id
                // that JOB.STS reads as JOB_ID.
                writeDataNode(
                        TelbetixDataNodeBuilder
                                .builder()
                                .obj(new TelbetixDataObj("**", "", ""))
                                .value(response.getJobId())
                                .build(),
                        false);
            } else {
                LOGGER.error("Error launching job on PDI Engine: {}", response.getResponse());
                writeMessage(
                        TelbetixMessageBuilder.builder()
                                .message("Error launching job on PDI Engine: " + response.getResponse())
                                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                                .mode(TelbetixMessage.TelbetixMessageMode.PN)
                                .build()
                );
            }
        } catch (IOException e) {
            // This catch must stay ahead of the general Exception catch, since Java rejects a
            // catch made unreachable by a broader earlier one; any IOException raised in the try
            // lands here.
            LOGGER.error("PDI data passed in input field is not valid or an IO error occurred. Please check the format.", e);
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("PDI data passed in input field is not valid or an IO error occurred. Please check the json format.")
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
        } catch (Exception e) {
            // Any other exception from parsing or the engine call becomes a message carrying its
            // text, so errors inside the try do not propagate.
            LOGGER.error("Error parsing input parameters for RUN.JOB: {}", e.getMessage(), e);
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("Invalid input parameters for RUN.JOB: " + e.getMessage())
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
        }
    }

    /**
     * Answers one job's state as a single "0" or "1" value, or with one error message.
     */
    @ServiceMethod("JOB.STS")
    public void jobStatus(Fun fun, ExecutionContext executionContext) throws Exception {
        LOGGER.info("Request fun: {}", fun.toString());

        // This is the same empty-input guard as in RUN.JOB; the lookup then reads both JOB_NAME
        // and JOB_ID from INPUT.
        if (null == fun.getINPUT() || fun.getINPUT().isEmpty()) {
            LOGGER.error("PDI call data has not been passed in the input field for JOB.STS.");
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("PDI call data has not been passed in the input field.")
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
            return;
        }

        try {
            Map<String, String> inputMap = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
            String job = inputMap.get("JOB_NAME");
            String jobId = inputMap.get("JOB_ID");

            LOGGER.info("Getting job status for job: {} with ID: {}", job, jobId);
            // A null result is the only failure signal from the lookup and leads to the generic
            // error message below.
            PDIJobStatus response = pdiCaller.getRunningJobInfo(job, jobId);

            if (null != response) {
                LOGGER.info("Job status request successful. Status: {}", response.getStatusDesc());
                writeDataNode(
                        TelbetixDataNodeBuilder
                                .builder()
                                .obj(new TelbetixDataObj("*", "", ""))
                                .value("Finished".equalsIgnoreCase(response.getStatusDesc()) ? "0" : "1")
                                .build(),
                        false);
            } else {
                LOGGER.error("Error getting job status on PDI server for job: {} ID: {}", job, jobId);
                writeMessage(
                        TelbetixMessageBuilder.builder()
                                .message("Error getting job status on PDI server")
                                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                                .mode(TelbetixMessage.TelbetixMessageMode.PN)
                                .build()
                );
            }
        } catch (IOException e) {
            // The same ordering rule applies: this catch must stay ahead of the general Exception
            // catch.
            LOGGER.error("PDI data passed in input field is not valid or an IO error occurred. Please check the format.", e);
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("PDI data passed in input field is not valid. Please check the json format.")
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
        } catch (Exception e) {
            LOGGER.error("Error parsing input parameters for JOB.STS: {}", e.getMessage(), e);
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("Invalid input parameters for JOB.STS: " + e.getMessage())
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
        }
    }

    /**
     * Answers a table of jobs with one row per job, or with one error message when the request
     * fails.
     */
    @ServiceMethod("JOB.LIS")
    public void jobList(Fun fun, ExecutionContext executionContext) throws Exception {
        LOGGER.info("Request fun: {}", fun.toString());

        if (null == fun.getINPUT() || fun.getINPUT().isEmpty()) {
            LOGGER.error("Job list function: data not passed in the input field.");
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("Job list function: data not passed in the input field.")
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
            return;
        }

        try {
            Map<String, String> inputMap = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
            String jobName = inputMap.get("JOB_NAME");
            String onlyActValue = inputMap.get("ONLY_ACT");
            boolean onlyActive = !"N".equalsIgnoreCase(onlyActValue); // Defaults to true unless explicitly "N"

            LOGGER.info("Getting list of jobs. Filter by name: '{}', Only Active: {}", jobName, onlyActive);

            List<PDIJobStatus> response;

            if (jobName != null && !jobName.isEmpty()) {
                // Names are split on ";" and trimmed, so "A; B" becomes A and B. "A;;B" keeps an
                // empty name in the middle, while trailing separators, as in "A;", are dropped by
                // String.split.
                List<String> jobList = Arrays.stream(jobName.split(";"))
                        .map(String::trim)
                        .collect(Collectors.toList());

                // The active-only flag is passed through unchanged in both branches.
                response = pdiCaller.getJobList(jobList, onlyActive);
            } else {
                // An absent or empty JOB_NAME passes null rather than an empty list.
                response = pdiCaller.getJobList(null, onlyActive);
            }

            // Null marks a failed request; an empty list still writes the column headers, with no
            // rows.
            if (null != response) {
                LOGGER.info("Job list request successful. Found {} jobs.", response.size());
                // Columns are declared before any row, and each column name here must match a cell
                // key used in the rows below.
                writeDataColumn(
                        TelbetixDataColumnBuilder.builder()
                                .name("JOBID")
                                .title("Job ID")
                                .visible(true)
                                .editable(false)
                                .build());
                writeDataColumn(
                        TelbetixDataColumnBuilder.builder()
                                .name("JOBNAME")
                                .title("Job name")
                                .visible(true)
                                .editable(false)
                                .build());
                writeDataColumn(
                        TelbetixDataColumnBuilder.builder()
                                .name("JOBSTATUS")
                                .title("Status")
                                .visible(true)
                                .editable(false)
                                .build());
                writeDataColumn(
                        TelbetixDataColumnBuilder.builder()
                                .name("JOBDATE")
                                .title("Date")
                                .visible(true)
                                .editable(false)
                                .build());

                // The Hop engine gets a fifth URL column, and the rows add a JOBURL cell only
                // under the same condition.
                if (PDIUtils.getPDICallerType() == AbstractPDICaller.PdiType.HOP) {
                    writeDataColumn(
                            TelbetixDataColumnBuilder.builder()
                                    .obj("J1URL")
                                    .name("JOBURL")
                                    .title("Hop process url")
                                    .visible(true)
                                    .editable(false)
                                    .build());
                }

                for (PDIJobStatus jobStatus : response) {
                    // The type is read again for each row instead of being taken from pdiCaller.
                    // It must agree with the check above so that every row has exactly the
                    // declared columns.
                    if (PDIUtils.getPDICallerType() == AbstractPDICaller.PdiType.HOP) {
                        writeDataRow(
                                TelbetixDataRowBuilder
                                        .builder()
                                        .cell("JOBID", TelbetixDataCellBuilder.builder().obj("**", "***", jobStatus.getJobId()).editable(false).tooltip(true).build())
                                        .cell("JOBNAME", TelbetixDataCellBuilder.builder().obj("**", "***", jobStatus.getJobName()).editable(true).tooltip(true).build())
                                        .cell("JOBSTATUS", TelbetixDataCellBuilder.builder().obj("**", "**", jobStatus.getStatusDesc()).editable(true).tooltip(true).build())
                                        .cell("JOBDATE", TelbetixDataCellBuilder.builder().obj("**", "**", jobStatus.getLogDate()).editable(true).tooltip(true).build())
                                        .cell("JOBURL", TelbetixDataCellBuilder.builder().obj("J1", "URL", HopPDICaller.getHopProcessUrl(jobStatus.getJobId(), jobStatus.getJobName())).tooltip(true).editable(true).build())
                                        .build()
                        );
                    } else {
                        // Non-Hop rows carry the same four cells, without the URL.
                        writeDataRow(
                                TelbetixDataRowBuilder
                                        .builder()
                                        .cell("JOBID", TelbetixDataCellBuilder.builder().obj("**", "***", jobStatus.getJobId()).editable(false).tooltip(true).build())
                                        .cell("JOBNAME", TelbetixDataCellBuilder.builder().obj("**", "***", jobStatus.getJobName()).editable(true).tooltip(true).build())
                                        .cell("JOBSTATUS", TelbetixDataCellBuilder.builder().obj("**", "**", jobStatus.getStatusDesc()).editable(true).tooltip(true).build())
                                        .cell("JOBDATE", TelbetixDataCellBuilder.builder().obj("**", "**", jobStatus.getLogDate()).editable(true).tooltip(true).build())
                                        .build()
                        );
                    }
                }
            } else {
                LOGGER.error("Error getting job list on PDI server");
                writeMessage(
                        TelbetixMessageBuilder.builder()
                                .message("Error getting job list on PDI server")
                                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                                .mode(TelbetixMessage.TelbetixMessageMode.PN)
                                .build()
                );
            }
        } catch (IOException e) {
            LOGGER.error("Job list function: PDI data passed in input field is not valid or an IO error occurred. Please check the json format.", e);
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("Job list function: PDI data passed in input field is not valid. Please check the json format.")
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
        } catch (JSONException e) {
            // JSONException in org.json is unchecked, so it needs its own catch before the general
            // one. Without it, it would be reported as an input-parameter error; here it is
            // reported as a bad server response.
            LOGGER.error("Job list function: Error parsing JSON response from PDI server. {}", e.getMessage(), e);
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("Job list function: Error parsing PDI server response. " + e.getMessage())
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
        } catch (Exception e) {
            // Remaining exceptions, whether from parsing, the engine call or the table writes, are
            // all reported as invalid input parameters with their message.
            LOGGER.error("Error parsing input parameters for JOB.LIS: {}", e.getMessage(), e);
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message("Invalid input parameters for JOB.LIS: " + e.getMessage())
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .mode(TelbetixMessage.TelbetixMessageMode.PN)
                            .build()
            );
        }
    }
}
