package com.ixvovex.pro.armi.api.Api;

/**
 * Each index is a position in Names; both have to be changed together.
 */
final public class BucketInfoIds
{
  static final public class Field
  {
    static final public String[] Names = {
      "id",
      "label",
      "objects",
      "path",
      "createDate",
    };

    static final public class ID
    {
      static final public int id = 0;
      static final public int label = 1;
      static final public int objects = 2;
      static final public int path = 3;
      static final public int createDate = 4;
    }
  }
}
