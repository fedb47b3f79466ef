/*
 * Holds one session's data in nine public fields and converts it to and from the packet wire
 * format. extractSelf and insertSelf handle the fields in the same order, and each field is tagged
 * with its index from SessionInfoIds.Field.ID inside a scope named by SessionInfoIds.Field.Names,
 * so both directions share one layout. toString renders the same fields as JSON-style text.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

/**
 * record for nine properties
 */
public class SessionInfo implements IRecord
{
  // property session (type Session)
  public Session    session = new Session();
  // property owner (type User)
  public User       owner   = new User();
  // property project (type Project)
  public Project    project = new Project();
  // property createTime (type String)
  public String createTime = new String();
  // property queueTime (type int)
  public int        queueTime    = 0;
  // property runTime (type int)
  public int        runTime    = 0;
  // property status (type int)
  public int        status    = 0;
  // property requestInfo (type RequestInfo)
  public RequestInfo    requestInfo = new RequestInfo();
  // property licenseProfile (type String)
  public String licenseProfile = new String();

  /**
   * Extract self
   */
  public void extractSelf(IPacketExtractor pe)
  {
    // The scope must be entered before any field is read and left after the last one. Each ID
    // indexes the Names array, so session (0) maps to "session".
    pe.enterScope(getFieldNameScope());
    // The extractor builds each nested record from the class passed in, and the result replaces
    // the default instance set at construction.
    this.session =  pe.extractRecord(SessionInfoIds.Field.ID.session, null, com.ixvovex.pro.armi.api.Api.Session.class);
    this.owner =  pe.extractRecord(SessionInfoIds.Field.ID.owner, null, com.ixvovex.pro.armi.api.Api.User.class);
    this.project =  pe.extractRecord(SessionInfoIds.Field.ID.project, null, com.ixvovex.pro.armi.api.Api.Project.class);
    this.createTime = pe.extractString(SessionInfoIds.Field.ID.createTime, null);
    this.queueTime = pe.extractInt(SessionInfoIds.Field.ID.queueTime, null);
    this.runTime = pe.extractInt(SessionInfoIds.Field.ID.runTime, null);
    this.status = pe.extractInt(SessionInfoIds.Field.ID.status, null);
    this.requestInfo =  pe.extractRecord(SessionInfoIds.Field.ID.requestInfo, null, com.ixvovex.pro.armi.api.Api.RequestInfo.class);
    this.licenseProfile = pe.extractString(SessionInfoIds.Field.ID.licenseProfile, null);
    pe.leaveScope();
  }

  /**
   * Insert self
   */
  public void insertSelf(IPacketInserter pi)
  {
    // Fields are written with the same IDs and in the same order that extractSelf reads them, so
    // the two methods must change together.
    pi.enterScope(getFieldNameScope());
    pi.insertRecord(SessionInfoIds.Field.ID.session, this.session);
    pi.insertRecord(SessionInfoIds.Field.ID.owner, this.owner);
    pi.insertRecord(SessionInfoIds.Field.ID.project, this.project);
    pi.insertString(SessionInfoIds.Field.ID.createTime, this.createTime);
    pi.insertInt(SessionInfoIds.Field.ID.queueTime, this.queueTime);
    pi.insertInt(SessionInfoIds.Field.ID.runTime, this.runTime);
    pi.insertInt(SessionInfoIds.Field.ID.status, this.status);
    pi.insertRecord(SessionInfoIds.Field.ID.requestInfo, this.requestInfo);
    pi.insertString(SessionInfoIds.Field.ID.licenseProfile, this.licenseProfile);
    pi.leaveScope();
  }

  /**
   * Get field name scope
   * @see com.ixvovex.armi.IRecord#getFieldNameScope()
   */
  public String[] getFieldNameScope()
  {
    // Both insertSelf and extractSelf use this as their scope name table, so its order must match
    // SessionInfoIds.Field.ID.
    return SessionInfoIds.Field.Names;
  }

  /**
   * Builds JSON-style text. A nested record prints through its own toString, or as the word null
   * when its public field has been set to null. Strings pass through
   * StringUtils.escapeStringToJson.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{"); 
    sb.append("\"session\" : "); sb.append(session != null ? session.toString() : "null"); sb.append(", "); 
    sb.append("\"owner\" : "); sb.append(owner != null ? owner.toString() : "null"); sb.append(", "); 
    sb.append("\"project\" : "); sb.append(project != null ? project.toString() : "null"); sb.append(", "); 
    sb.append("\"createTime\" : "); sb.append(StringUtils.escapeStringToJson(createTime)); sb.append(", "); 
    // Integers print bare, so a queueTime of 5 yields "queueTime" : 5.
    sb.append("\"queueTime\" : "); sb.append("" + queueTime); sb.append(", "); 
    sb.append("\"runTime\" : "); sb.append("" + runTime); sb.append(", "); 
    sb.append("\"status\" : "); sb.append("" + status); sb.append(", "); 
    sb.append("\"requestInfo\" : "); sb.append(requestInfo != null ? requestInfo.toString() : "null"); sb.append(", "); 
    // The last field has no trailing separator, so the text ends with the escaped licenseProfile
    // followed by the closing brace.
    sb.append("\"licenseProfile\" : "); sb.append(StringUtils.escapeStringToJson(licenseProfile));
    sb.append("}");
    return sb.toString();
  }
}
