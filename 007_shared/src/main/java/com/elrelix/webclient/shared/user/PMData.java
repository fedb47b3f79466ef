/*
 * Carries a date with two ordered lists of key/text/value entries, one for the day and one for the
 * month, plus a label for the extra type that defaults to "Extra". Entries are only appended, in
 * call order, through addDayEntry and addMonthEntry, and the getters expose the lists themselves.
 */
package com.elrelix.webclient.shared.user;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PMData implements IsSerializable
{
  private Date date;
  private String extraTypeName = "Extra";

  private List<PMDataEntry> dayList;
  private List<PMDataEntry> monthList;

  public PMData()
  {
    // needed for GWT RPC!!
  }
  
  /**
   * Only this constructor creates the lists; after the no-arg one they stay null, so the add
   * methods need this one.
   */
  public PMData(Date date)
  {
    super();
    this.date = date;
    this.dayList = new ArrayList<PMDataEntry>();
    this.monthList = new ArrayList<PMDataEntry>();
  }

  public String getExtraTypeName() {
    return extraTypeName;
  }

  public void setExtraTypeName(String extraTypeName) {
    this.extraTypeName = extraTypeName;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void addDayEntry(String key, String text, String value)
  {
    PMDataEntry entry = new PMDataEntry(key,text,value);
    this.dayList.add(entry);
  }
  
  public void addMonthEntry(String key, String text, String value)
  {
    PMDataEntry entry = new PMDataEntry(key,text,value);
    this.monthList.add(entry);
  }
  
  public List<PMDataEntry> getDayEntries()
  {
    return this.dayList;
  }

  public List<PMDataEntry> getMonthEntries()
  {
    return this.monthList;
  }


}
