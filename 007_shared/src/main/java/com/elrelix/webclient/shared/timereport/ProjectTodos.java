package com.elrelix.webclient.shared.timereport;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class ProjectTodos implements IsSerializable {
    private String id = "";
    private String todoName = "";
    private String jobName = "";
    /**
     * Starts as an empty list, so getJobs returns a non-null list unless setJobs is given null.
     */
    private List<ProjectTodoJob> jobs = new ArrayList<ProjectTodoJob>();
    public void setId(String id) { this.id = id; }
    public String getId() { return id; }
    public void setTodoName(String todoName) { this.todoName = todoName; }
    public String getTodoName() { return todoName; }
    public void setJobName(String jobName) { this.jobName = jobName; }
    public String getJobName() { return jobName; }
    public void setJobs(List<ProjectTodoJob> jobs) { this.jobs = jobs; }
    public List<ProjectTodoJob> getJobs() { return jobs; }
    
}
