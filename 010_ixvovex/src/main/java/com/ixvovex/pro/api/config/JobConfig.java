/*
 * Holds the settings for one job: project name and version, session name, timeout, schedule time
 * and the procedure to run. The four shorter constructors fill the values they omit with the class
 * defaults and delegate to the six-argument constructor, which does all the checks.
 */
package com.ixvovex.pro.api.config;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class JobConfig {

	/**
	 * Session name used by the constructors that take no session name.
	 */
	static final String DEFAULT_SESSION_NAME = "PRO API job";

	/**
	 * 3600000 milliseconds is one hour.
	 */
	static final int DEFAULT_TIMEOUT_MILLISECONDS = 3600000;

	/**
	 * Date(0), the start of the Unix epoch, used when no schedule time is given.
	 */
	public static final java.util.Date DEFAULT_SCHEDULE_AT = new Date(0);

	private String projectName;
	private String projectVersion;
	private int timeoutMillis;
	private String sessionName;
	private java.util.Date scheduleAt;
	private ProcedureCall procedureCall;

	public String getProjectName() {
		return this.projectName;
	}

	public String getProjectVersion() {
		return this.projectVersion;
	}

	public int getTimeout() {
		return this.timeoutMillis;
	}

	public String getSessionName() {
		return this.sessionName;
	}

	public java.util.Date getScheduleAt() {
		return scheduleAt;
	}
	
	public ProcedureCall getProcedureCall() {
		return this.procedureCall;
	}

	public JobConfig(String projectName, String projectVersion,
			ProcedureCall procedureCall) {
		this(projectName, projectVersion, DEFAULT_SESSION_NAME,
				DEFAULT_TIMEOUT_MILLISECONDS, DEFAULT_SCHEDULE_AT, procedureCall);
	}

	public JobConfig(String projectName, String projectVersion,
			String sessionName, ProcedureCall procedureCall) {
		this(projectName, projectVersion, sessionName,
				DEFAULT_TIMEOUT_MILLISECONDS, DEFAULT_SCHEDULE_AT, procedureCall);
	}

	public JobConfig(String projectName, String projectVersion, int timeoutMillis,
			ProcedureCall procedureCall) {
		this(projectName, projectVersion, DEFAULT_SESSION_NAME, timeoutMillis, DEFAULT_SCHEDULE_AT,
				procedureCall);
	}

	
	public JobConfig(String projectName, String projectVersion, String sessionName, int timeoutMillis,
			ProcedureCall procedureCall) {
		this(projectName, projectVersion, sessionName, timeoutMillis, DEFAULT_SCHEDULE_AT,
				procedureCall);
	}

	
	/**
	 * A null procedureCall is rejected with IllegalArgumentException before anything is stored.
	 * The timeout is not checked, so zero or negative values are kept as given.
	 */
	public JobConfig(String projectName, String projectVersion, String sessionName, int timeoutMillis, java.util.Date scheduleAt,
			ProcedureCall procedureCall) {

		if (procedureCall == null) {
			throw new IllegalArgumentException(
					"You need to specify at least one procedure");
		}
		this.projectName = projectName;
		this.projectVersion = projectVersion;
		this.sessionName = sessionName;
		this.timeoutMillis = timeoutMillis;
		this.scheduleAt = scheduleAt;
		this.procedureCall = procedureCall;

		// LinkedHashMap keeps insertion order, so the validator gets the fields in the order
		// listed here; timeoutMillis and procedureCall are not passed to it.
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("projectName", projectName);
		values.put("projectVersion", projectVersion);
		values.put("sessionName", sessionName); 
		values.put("scheduleAt", scheduleAt); 
		NullAndEmptyValidator.validate(values);
	}

	/**
	 * Leaves out scheduleAt; the procedure is printed through ProcedureCall's own toString.
	 */
	@Override
	public String toString() {
		return "JobConfig{" + "projectName='" + this.projectName + '\''
				+ ", projectVersion='" + this.projectVersion + '\''
				+ ", timeout=" + this.timeoutMillis + ", sessionName='"
				+ this.sessionName + '\'' + ", procedureCall="
				+ this.procedureCall + '}';
	}
}
