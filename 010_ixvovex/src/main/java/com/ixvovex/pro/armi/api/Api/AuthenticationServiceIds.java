/*
 * Describes the remote authentication interface's methods. Each nested class holds a method's
 * numeric ID plus the ordered names and index constants of its input and output arguments. Info
 * wraps each ID with its name as a MethodInfo, Methods collects these in ID order, and
 * getMethodInfo looks a MethodInfo up by name. Stubs and skeletons use these constants when they
 * write and read argument scopes.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.MethodInfo;

final public class AuthenticationServiceIds
{
  static final public class Method
  {
    static final public class heartbeat
    {
      /**
       * Method IDs 0, 1 and 2 equal each method's position in Methods, which lets the skeleton
       * index Methods by ID.
       */
      static final public int ID = 0;
      static final public class InArg {
        /**
         * heartbeat takes no arguments, so its scope name list is empty but still exists for scope
         * entry.
         */
        static final public String[] Names = {};

        static final public class ID
        {

        }
      }
      static final public class OutArg {
        static final public String[] Names = {};

        static final public class ID
        {

        }
      }
    }
    static final public class getVersion
    {
      static final public int ID = 1;
      static final public class InArg {
        static final public String[] Names = {};

        static final public class ID
        {

        }
      }
      static final public class OutArg {
        static final public String[] Names = {
          "returnValue",
        };

        static final public class ID
        {
          static final public int returnValue = 0;
        }
      }
    }
    static final public class Login
    {
      static final public int ID = 2;
      static final public class InArg {
        /**
         * The order here sets the index constants below; for example, password is the fourth name
         * and so has index 3.
         */
        static final public String[] Names = {
          "dnsName",
          "environment",
          "username",
          "password",
        };

        static final public class ID
        {
          static final public int dnsName = 0;
          static final public int environment = 1;
          static final public int username = 2;
          static final public int password = 3;
        }
      }
      static final public class OutArg {
        static final public String[] Names = {
          "returnValue",
        };

        static final public class ID
        {
          static final public int returnValue = 0;
        }
      }
    }

    static final public class Info
    {

    static final public MethodInfo heartbeat =
      new MethodInfo(Method.heartbeat.ID, "heartbeat");
    static final public MethodInfo getVersion =
      new MethodInfo(Method.getVersion.ID, "getVersion");
    static final public MethodInfo Login =
      new MethodInfo(Method.Login.ID, "Login");
    }
  }
  /**
   * The order must match the IDs: Methods[2] is Login because Login.ID is 2.
   */
  static final public MethodInfo[] Methods =
  {
    Method.Info.heartbeat,
    Method.Info.getVersion,
    Method.Info.Login,
  };
  /**
   * Stays null until the first lookup by name builds it.
   */
  static private java.util.Map<String, MethodInfo> mapName2MethodInfo =
                                                           null;
  /**
   * Synchronized, so only one caller builds the map. An unknown name returns null, and a duplicate
   * name would keep the later entry.
   */
  static final public synchronized MethodInfo getMethodInfo(String methodName)
  {
    if (mapName2MethodInfo == null)
    {
      mapName2MethodInfo =
           new java.util.HashMap<String, MethodInfo>();
      for (int i = 0; i < Methods.length; ++i)
      {
        MethodInfo m = Methods[i];
        mapName2MethodInfo.put(m.getName(), m);
      }
    }
    return mapName2MethodInfo.get(methodName);
  }
}
