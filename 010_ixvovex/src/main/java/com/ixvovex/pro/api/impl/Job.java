package com.ixvovex.pro.api.impl;

import com.ixvovex.pro.api.config.ProcedureCall;
import com.ixvovex.pro.api.constant.InteractiveJobEvent;
import com.ixvovex.pro.armi.api.Api.SessionInfo;

/**
 * One job on IXVOVEX PRO: either a job this client scheduled, with the JobInteractor that drives it
 * (setJobInteractor(null) lets go of it), or a running job found through Server.getCurrentJobs,
 * known by its session information. The interactive calls go to the job's JobInteractor.
 */
public class Job {

    private final SessionInfo sessionInfo;
    private final ServiceProvider serviceProvider;
    private final JobMessageHandler jobMessageHandler;
    private JobInteractor jobInteractor;

    Job(SessionInfo sessionInfo, ServiceProvider serviceProvider, JobMessageHandler jobMessageHandler) {
        this.sessionInfo = sessionInfo;
        this.serviceProvider = serviceProvider;
        this.jobMessageHandler = jobMessageHandler;
    }

    Job(JobInteractor jobInteractor) {
        this(null, null, null);
        this.jobInteractor = jobInteractor;
    }

    void setJobInteractor(JobInteractor jobInteractor) {
        this.jobInteractor = jobInteractor;
    }

    public InteractiveJobEvent waitForEvent(long millisTimeout) {
        return interactor().waitForEvent(millisTimeout);
    }

    public ProcedureCall firstIncomingProcedureCall() {
        return interactor().firstIncomingProcedureCall();
    }

    public String firstIncomingError() {
        return interactor().firstIncomingError();
    }

    private JobInteractor interactor() {
        if (jobInteractor == null) {
            throw new IllegalStateException("this job has no JobInteractor; schedule it with one to interact");
        }
        return jobInteractor;
    }

    @Override
    public String toString() {
        return "Job{" + (sessionInfo != null ? sessionInfo.toString() : "scheduled by this client") + "}";
    }
}
