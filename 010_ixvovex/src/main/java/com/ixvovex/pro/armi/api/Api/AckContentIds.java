/*
 * Wire layout of AckContent: Names lists the field names in order, and each ID constant is that
 * field's index in Names, so the two must change together.
 */
package com.ixvovex.pro.armi.api.Api;

final public class AckContentIds
{
  static final public class Field
  {
    static final public String[] Names = {
      "reference",
      "returnValue",
      "errorMessage",
    };

    static final public class ID
    {
      static final public int reference = 0;
      static final public int returnValue = 1;
      static final public int errorMessage = 2;
    }
  }
}
