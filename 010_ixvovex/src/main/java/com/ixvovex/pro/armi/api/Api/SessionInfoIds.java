/*
 * Fixes the field indexes and field names that SessionInfo uses when it reads and writes itself.
 * Each ID equals the position of the matching name in Names; for example, status is 6 and Names[6]
 * is "status". The two must therefore change together.
 */
package com.ixvovex.pro.armi.api.Api;

public final class SessionInfoIds
{
  /**
   * Field metadata
   */
  public static final class Field
  {
    public static final class ID
    {
      public static final int session = 0;
      public static final int owner = 1;
      public static final int project = 2;
      public static final int createTime = 3;
      public static final int queueTime = 4;
      public static final int runTime = 5;
      public static final int status = 6;
      public static final int requestInfo = 7;
      public static final int licenseProfile = 8;
   };

    /**
     * Positions in this array are the wire indexes, so reordering it without changing ID breaks
     * the name lookup for every field that moves.
     */
    public static final String[] Names =
    {
      "session",
      "owner",
      "project",
      "createTime",
      "queueTime",
      "runTime",
      "status",
      "requestInfo",
      "licenseProfile"
    };
  };
}
