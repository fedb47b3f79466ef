/*
 * Field layout of ConnectionInfo: the Names order and the ID indexes must agree, with id at 0 and
 * remote at 1.
 */
package com.ixvovex.pro.armi.api.Api;

final public class ConnectionInfoIds
{
  static final public class Field
  {
    static final public String[] Names = {
      "id",
      "remote",
    };

    static final public class ID
    {
      static final public int id = 0;
      static final public int remote = 1;
    }
  }
}
