/*
 * A single profile entry: a key, a raw string value and an na annotation, all starting empty.
 * getValueAsType parses the value on each call through convertType, and hasMissingLicensed reads
 * na.
 */
package com.elrelix.webclient.shared.user;

import com.elrelix.webclient.shared.autobean.IProfileProperty;
import com.google.gwt.user.client.rpc.IsSerializable;

public class ProfileProperty implements IsSerializable, IProfileProperty 
{
  public static enum TypeDef 
  {
    YES,
    NO,
    YESBUTNOTLICENSED,
    ONLYASREQUEST,
    YESBUTHIDEITSDETAILS;
  }

  private String key = "";
  private String value = "";
  private String na = "";

  /**
   * Case-insensitive; yes/1 and no/0 are synonyms, no input maps to YESBUTNOTLICENSED, unknown
   * text returns null and null input throws NullPointerException.
   */
  public static TypeDef convertType(String type)
  {
    TypeDef result = null;
    if( type.equalsIgnoreCase("yes") || type.equalsIgnoreCase("1") )
    {
      result = TypeDef.YES;
    }
    else if( type.equalsIgnoreCase("no") || type.equalsIgnoreCase("0") )
    {
      result = TypeDef.NO;
    }
    else if( type.equalsIgnoreCase("onlyAsRequest") )
    {
      result = TypeDef.ONLYASREQUEST;
    }
    else if( type.equalsIgnoreCase("yesButHideItsDetails") )
    {
      result = TypeDef.YESBUTHIDEITSDETAILS;
    }
    return result;
  }

  @Override
  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String getValue() {
    return value;
  }
  
  public TypeDef getValueAsType() {
    return convertType(value);
  }

  @Override
  public void setNa(String na) {
    this.na = na;
  }

  @Override
  public String getNa() {
    return na;
  }
  
  /**
   * A null na counts as licensed; only NotLicensed, in any letter case, counts as missing.
   */
  public boolean hasMissingLicensed()
  {
    if(na != null && na.equalsIgnoreCase("NotLicensed"))
    {
      return true;
    }
    return false;
  }

}
