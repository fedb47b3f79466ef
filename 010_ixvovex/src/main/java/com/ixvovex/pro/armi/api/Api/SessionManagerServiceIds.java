/*
 * Describes the remote session manager interface as numbers and names. Each operation gets a
 * method ID, and each of its input and output arguments gets an index into a names array. Info
 * wraps each ID and name in a MethodInfo, and Methods lists them in ID order. getMethodInfo looks
 * an entry up by name through a map built on first use. The skeleton uses these IDs to pick the
 * operation to run and to tag each argument it reads or writes.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.MethodInfo;

import java.util.HashMap;
import java.util.Map;

public final class SessionManagerServiceIds
{
  /**
   * Method metadata
   */
  public static final class Method
  {
    /**
     * Every nested method class follows the same pattern: ID is the operation number, and InArg
     * and OutArg each pair ID constants with a Names array whose positions equal those constants.
     */
    public static final class heartbeat
    {
      public static final int ID = 0;
      public static final class InArg
      {
        public static final class ID
        {
          // Method heartbeat has no arguments
        };
        
        /**
         * An empty names array still gives the invoke code a scope to enter and leave for a call
         * that carries no arguments.
         */
        public static final String[] Names = {};
      };

      public static final class OutArg
      {
        public static final class ID
        {
          // Method heartbeat has no return value
        };
        
        public static final String[] Names = {};
      };
    };
    public static final class getVersion
    {
      public static final int ID = 1;
      public static final class InArg
      {
        public static final class ID
        {
          // Method getVersion has no arguments
        };
        
        public static final String[] Names = {};
      };

      public static final class OutArg
      {
        public static final class ID
        {
          /**
           * Every operation that returns a value places it at index 0 under the name returnValue.
           */
          public static final int returnValue = 0;
        };
        
        public static final String[] Names = { "returnValue"};
      };
    };
    public static final class NewSession
    {
      public static final int ID = 2;
      public static final class InArg
      {
        public static final class ID
        {
          public static final int ticket = 0;
          public static final int project = 1;
        }
        
        public static final String[] Names = { "ticket", "project" };
      };

      public static final class OutArg
      {
        public static final class ID
        {
          public static final int returnValue = 0;
        };
        
        public static final String[] Names = { "returnValue"};
      };
    };
    public static final class StartSession
    {
      public static final int ID = 3;
      public static final class InArg
      {
        public static final class ID
        {
          public static final int ticket = 0;
          public static final int session = 1;
          public static final int licenseName = 2;
          public static final int priorityAdjustment = 3;
          public static final int scheduledAt = 4;
        }
        
        /**
         * Arguments are numbered in the order the call takes them; scheduledAt is 4 and Names[4]
         * is "scheduledAt".
         */
        public static final String[] Names = { "ticket", "session", "licenseName", "priorityAdjustment", "scheduledAt" };
      };

      public static final class OutArg
      {
        public static final class ID
        {
          public static final int returnValue = 0;
        };
        
        public static final String[] Names = { "returnValue"};
      };
    };
    public static final class InterruptSession
    {
      public static final int ID = 4;
      public static final class InArg
      {
        public static final class ID
        {
          public static final int ticket = 0;
          public static final int session = 1;
        }
        
        public static final String[] Names = { "ticket", "session" };
      };

      public static final class OutArg
      {
        public static final class ID
        {
          public static final int returnValue = 0;
        };
        
        public static final String[] Names = { "returnValue"};
      };
    };
    public static final class SetRequestInfo
    {
      public static final int ID = 5;
      public static final class InArg
      {
        public static final class ID
        {
          public static final int ticket = 0;
          public static final int session = 1;
          public static final int requestInfo = 2;
        }
        
        public static final String[] Names = { "ticket", "session", "requestInfo" };
      };

      public static final class OutArg
      {
        public static final class ID
        {
          public static final int returnValue = 0;
        };
        
        public static final String[] Names = { "returnValue"};
      };
    };
    public static final class RetrieveSessionInfo
    {
      public static final int ID = 6;
      public static final class InArg
      {
        public static final class ID
        {
          public static final int ticket = 0;
          /**
           * Unlike the other session calls, this one identifies the session by a string ID rather
           * than a Session record.
           */
          public static final int sessionId = 1;
        }
        
        public static final String[] Names = { "ticket", "sessionId" };
      };

      public static final class OutArg
      {
        public static final class ID
        {
          public static final int returnValue = 0;
        };
        
        public static final String[] Names = { "returnValue"};
      };
    };
    public static final class RetrieveSessions
    {
      public static final int ID = 7;
      public static final class InArg
      {
        public static final class ID
        {
          public static final int ticket = 0;
        }
        
        public static final String[] Names = { "ticket" };
      };

      public static final class OutArg
      {
        public static final class ID
        {
          public static final int returnValue = 0;
        };
        
        public static final String[] Names = { "returnValue"};
      };
    };
    public static final class ClearSessionDatabase
    {
      public static final int ID = 8;
      public static final class InArg
      {
        public static final class ID
        {
          public static final int ticket = 0;
          public static final int id = 1;
        }
        
        /**
         * The id argument is an array of strings, carried as one sequence under the single name
         * "id".
         */
        public static final String[] Names = { "ticket", "id" };
      };

      public static final class OutArg
      {
        public static final class ID
        {
          public static final int returnValue = 0;
        };
        
        public static final String[] Names = { "returnValue"};
      };
    };

    /**
     * Pairs each method ID with its text name; the name is what getMethodInfo(String) matches on.
     */
    public static final class Info
    {
      public static final MethodInfo heartbeat
       = new MethodInfo(
          Method.heartbeat.ID,
          "heartbeat"
        );
      public static final MethodInfo getVersion
       = new MethodInfo(
          Method.getVersion.ID,
          "getVersion"
        );
      public static final MethodInfo NewSession
       = new MethodInfo(
          Method.NewSession.ID,
          "NewSession"
        );
      public static final MethodInfo StartSession
       = new MethodInfo(
          Method.StartSession.ID,
          "StartSession"
        );
      public static final MethodInfo InterruptSession
       = new MethodInfo(
          Method.InterruptSession.ID,
          "InterruptSession"
        );
      public static final MethodInfo SetRequestInfo
       = new MethodInfo(
          Method.SetRequestInfo.ID,
          "SetRequestInfo"
        );
      public static final MethodInfo RetrieveSessionInfo
       = new MethodInfo(
          Method.RetrieveSessionInfo.ID,
          "RetrieveSessionInfo"
        );
      public static final MethodInfo RetrieveSessions
       = new MethodInfo(
          Method.RetrieveSessions.ID,
          "RetrieveSessions"
        );
      public static final MethodInfo ClearSessionDatabase
       = new MethodInfo(
          Method.ClearSessionDatabase.ID,
          "ClearSessionDatabase"
        );
    };
  };

  /**
   * The order must equal the method IDs, because lookup by number indexes this array directly. For
   * example, Methods[3] is Info.StartSession, whose ID is 3.
   */
  public static final MethodInfo Methods[] = { 
    Method.Info.heartbeat,
    Method.Info.getVersion,
    Method.Info.NewSession,
    Method.Info.StartSession,
    Method.Info.InterruptSession,
    Method.Info.SetRequestInfo,
    Method.Info.RetrieveSessionInfo,
    Method.Info.RetrieveSessions,
    Method.Info.ClearSessionDatabase
  };

  
  /**
   * Built lazily on the first name lookup and never rebuilt afterwards; it is read and written
   * only inside the synchronized getMethodInfo.
   */
  private static Map<String, MethodInfo> mapName2MethodInfo = null;
  
  /**
   * Getting MethodInfo by its name
   */
  public static final synchronized MethodInfo getMethodInfo(String methodName) {
    // Because the method is synchronized, only one thread builds the map, and later callers see it
    // already filled.
    if ( mapName2MethodInfo == null ) {
      mapName2MethodInfo = new HashMap<String, MethodInfo>();
      for(int i = 0; i < Methods.length; ++i) {
        MethodInfo m = Methods[i];
        // Keys are the exact method names, so lookup is case-sensitive: "newsession" would not
        // find NewSession.
        mapName2MethodInfo.put(m.getName(), m);
      }
    }
    // A name not in Methods yields null, as HashMap.get does for a missing key.
    return mapName2MethodInfo.get(methodName);
  }
}
