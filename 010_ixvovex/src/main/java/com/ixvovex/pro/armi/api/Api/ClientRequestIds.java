/*
 * Field layout of ClientRequest: Names gives the field names in order, and each ID constant is
 * that field's index in Names; for example, ack is 5, the sixth name. The two must change
 * together.
 */
package com.ixvovex.pro.armi.api.Api;

final public class ClientRequestIds
{
  static final public class Field
  {
    static final public String[] Names = {
      "methodId",
      "identifier",
      "arguments",
      "type",
      "timeOut",
      "ack",
      "content",
    };

    static final public class ID
    {
      static final public int methodId = 0;
      static final public int identifier = 1;
      static final public int arguments = 2;
      static final public int type = 3;
      static final public int timeOut = 4;
      static final public int ack = 5;
      static final public int content = 6;
    }
  }
}
