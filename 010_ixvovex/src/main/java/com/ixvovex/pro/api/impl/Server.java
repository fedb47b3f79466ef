package com.ixvovex.pro.api.impl;

import com.ixvovex.pro.api.config.JobConfig;
import com.ixvovex.pro.api.config.ServerConfig;
import com.ixvovex.pro.armi.api.Api.SessionInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade over one IXVOVEX PRO connection; every Job it creates shares its service provider and
 * message handler, so closing the connection affects all of them.
 */
public class Server {
  private ServiceProvider serviceProvider;
  private JobMessageHandler jobMessageHandler;
  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Static factory method for creating a Server instance that operates on a new connection to IXVOVEX PRO.
   *
   * @param config the data class that specifies the connection details to connect to IXVOVEX PRO.
   * @return the Server instance.
   * @throws IllegalStateException if there was a problem while connecting to the PRO server.
   */
  public static Server createConnection(ServerConfig config) {
    ServiceProvider sp = null;
    JobMessageHandler msgHandler = null;

    try {
      sp = new ServiceProvider(config);
      msgHandler = new JobMessageHandler(sp);
      sp.openConnection(msgHandler);
      return new Server(sp, msgHandler);

    } catch (Exception e) {
      // A null sp means the constructor itself failed and there is nothing to close; msgHandler
      // may still be null here if its constructor threw.
      if (sp != null) {
          sp.closeConnection(msgHandler);
      }
      // Every failure during setup, checked or not, surfaces as IllegalStateException with the
      // cause attached.
      throw new IllegalStateException("Could not initialize connection using configuration " + config, e);
    }
  }

  private Server(ServiceProvider sp, JobMessageHandler msgHandler) {
    this.serviceProvider = sp;
    this.jobMessageHandler = msgHandler;
  }

  /**
   * Close the connection to IXVOVEX PRO.
   */
  public void closeConnection() {
    if(serviceProvider != null) {
      serviceProvider.closeConnection(jobMessageHandler);
    }
  }

  /**
   * Retrieve the jobs that are currently executing in IXVOVEX PRO.
   * @return an array of Job instances that represent the currently running jobs.
   */
  public Job[] getCurrentJobs() {
    List<SessionInfo> proSessionList = serviceProvider.RetrieveSessionList();
    Job[] jobs = new Job[proSessionList.size()];

    int i = 0;
    for(SessionInfo ps : proSessionList) {
      jobs[i] = new Job(ps, this.serviceProvider, this.jobMessageHandler);
      ++i;
    }
    return jobs;
  }

  /**
   * Start the job that corresponds to the specified job configuration data class.
   * This is a convenience variant of {@link #scheduleJob(JobConfig, JobInteractor)} if no custom behaviour is necessary.
   *
   * @param jobConfig the data class that contains the information necessary to start a job on IXVOVEX PRO
   * @return the instance that represents the scheduled job.
   */
  public Job scheduleJob(JobConfig jobConfig) {
    JobInteractor tempInteractor = new JobInteractor();
    Job job = scheduleJob(jobConfig, tempInteractor);
    // The temporary interactor is detached from the returned Job, so callers of this variant
    // cannot reach it through the Job.
    job.setJobInteractor(null);
    return job;
  }

  /**
   * Start the job that corresponds to the specified job configuration data class, with optional custom behaviour.
   * This variant allows you to provide a JobInteractor subclass that may overwrite some of the methods
   * of JobInteractor in order to react to messages received from the job.
   *
   * @param jobConfig the data class that contains the information necessary to start a job on IXVOVEX PRO
   * @param jobInteractor the workflow and feedback handler for the job, optionally subclassed to react to
   *        send/receive messages during job execution.
   * @return the instance that represents the scheduled job.
   */

  public Job scheduleJob(JobConfig jobConfig, JobInteractor jobInteractor) {
    jobInteractor.setServiceProvider(this.serviceProvider);
    jobInteractor.setJobMsgHandler(this.jobMessageHandler);
    // The session is created before the try block, so a failure in createSession propagates as is,
    // with nothing registered that needs undoing.
    jobInteractor.setSession(serviceProvider.createSession(jobConfig));

    try {
      // Registration happens before the session is started, so messages the job sends straight
      // after starting are not missed.
      jobInteractor.registerForMessages();
      serviceProvider.startSession(jobInteractor.getSession(), jobConfig);

      // The returned Job is built only after the procedure call has been sent; on any failure the
      // registration is undone and the session deleted before rethrowing.
      jobInteractor.sendProcedureCall(jobConfig.getProcedureCall(), false, false, jobConfig.getTimeout());

      return new Job(jobInteractor);
    } catch (Exception ex) {
      logger.error("scheduleJob: ", ex);

      jobInteractor.unregisterForMessages();
      serviceProvider.deleteSession(jobInteractor.getSession());
      throw new RuntimeException("Error while scheduling job", ex);
    }
  }

  /**
   * Upload a file on the local filesystem to the shared storage area of IXVOVEX PRO.
   * The storagePath is split on the platform file separator; its last element is the file name.
   *
   * @param localPath the path to the file on the local filesystem
   * @param storagePath the path to the file on IXVOVEX PRO shared storage area.
   */
  public void uploadLocalFileToStorage(String localPath, String storagePath) {
    File fileToUpload = new File(localPath);

    if (!fileToUpload.exists()) {
      throw new IllegalArgumentException("File " + fileToUpload + " does not exist");
    }
    if(fileToUpload.isDirectory()) {
      throw new IllegalArgumentException(fileToUpload + " is a directory");
    }

    // Null and empty storage paths are rejected, but only after the local file has been checked.
    if(storagePath != null && !storagePath.isEmpty()) {
      String[] storagePathArray = splitPath(storagePath);
      String fileName = getFilename(storagePathArray);
      String[] path = getPath(storagePathArray);

      serviceProvider.uploadFile(fileToUpload, path, fileName);
    } else {
        throw new IllegalArgumentException("Storage path cannot be empty");
    }
  }

  /**
   * Download a file from the shared storage area of IXVOVEX PRO to the local filesystem.
   * The characteristics of storagePath are identical to the same parameter in method uploadLocalFileToStorage.
   * If localPath is a directory, the file is written into it under the file name from storagePath.
   *
   * @param storagePath the path to a file on the shared PRO storage area.
   * @param localPath the local path to the file to create or overwrite.
   */
  public void downloadStorageFileToLocalFile(String storagePath, String localPath) {
    if(storagePath != null && !storagePath.isEmpty()) {
      String[] storagePathArray = splitPath(storagePath);
      String fileName = getFilename(storagePathArray);
      String[] path = getPath(storagePathArray);

      if(! serviceProvider.fileDownloadable(path, fileName)) {
        throw new IllegalArgumentException("File at storage path '" + storagePath + "' not found or not accessible");
      }

      File fileToDownloadTo = new File(localPath);

      // A missing local target is created empty first, so a download to a new path still works; a
      // failed create becomes IllegalArgumentException.
      if(! fileToDownloadTo.exists()) {
        try {
          if(!fileToDownloadTo.createNewFile()) {
            throw new IOException("Could not create file " + fileToDownloadTo);
          }
        } catch (IOException e) {
          throw new IllegalArgumentException("Could not write to file " + fileToDownloadTo, e);
        }
      }

      File reallyDownloadTo = fileToDownloadTo;
      // A directory target gets the storage file name appended, e.g. storage path a/b/c.txt and
      // localPath out gives out/c.txt.
      if(fileToDownloadTo.isDirectory()) {
        reallyDownloadTo = new File(fileToDownloadTo, fileName);
      }
      serviceProvider.downloadFile(path, fileName, reallyDownloadTo);
    } else {
      throw new IllegalArgumentException("Storage path cannot be empty");
    }
  }

  /**
   * Remove a file on the shared storage area of IXVOVEX PRO.
   * The characteristics of storagePath are identical to the same parameter in method uploadLocalFileToStorage.
   *
   * @param storagePath the path on the shared PRO storage area which is to be deleted.
   */
  public void deleteFileFromStorage(String storagePath) {
    if(storagePath != null && !storagePath.isEmpty()) {
      String[] storagePathArray = splitPath(storagePath);
      String fileName = getFilename(storagePathArray);
      String[] path = getPath(storagePathArray);

      serviceProvider.deleteFile(path, fileName);
    } else {
      throw new IllegalArgumentException("Storage path cannot be empty");
    }
  }

  /**
   * Splits on the platform separator taken literally, so on Windows "a\b" splits but "a/b" does
   * not. String.split drops trailing empty strings, so "a/b/" yields ["a","b"] and the file name
   * becomes "b".
   */
  private static String[] splitPath(String storagePath) {
    return storagePath.split(Pattern.quote(File.separator));
  }

  /**
   * Every element except the last becomes the folder path, e.g. ["a","b","c.txt"] gives ["a","b"];
   * a single element gives an empty array, meaning the storage root.
   */
  private static String[] getPath(String[] storagePathArray) {
    int storagePathLength = storagePathArray.length;
    int pathLength = storagePathLength - 1;
    String[] path = new String[pathLength];
    if (pathLength > 0) {
      System.arraycopy(storagePathArray, 0, path, 0, pathLength);
    }
    return path;
  }

  /**
   * Throws ArrayIndexOutOfBoundsException when the split leaves nothing, as happens for a path
   * made only of separators.
   */
  private static String getFilename(String[] storagePathArray) {
    return storagePathArray[storagePathArray.length - 1];
  }
}
