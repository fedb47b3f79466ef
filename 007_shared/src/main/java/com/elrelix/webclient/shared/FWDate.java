/*
 * Holds a day as text plus a separate numeric time and turns them into a java.util.Date, choosing
 * the parse format by text length; after, before and toDate all build on that conversion.
 */
package com.elrelix.webclient.shared;

import com.elrelix.webclient.shared.util.CustomDateTimeFormat;
import com.elrelix.webclient.shared.util.DateUtils;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class FWDate implements IsSerializable {
  private String day;
  private Double time = 0.0;

  public FWDate() {
  }

  public FWDate(String day) {
    this.day = day;
  }

  public FWDate(String day, double time) {
    this.day = day;
    this.time = time;
  }

  public String getDay() {
    return day;
  }
  
  public Double getTime() {
    return time;
  }

  public void setTime(Double time) {
    this.time = time;
  }
  
  public Date toClientDate() {
    Date date = null;
    if (day == null)
      return null;
    // Ten characters are parsed as a day alone, 18 or 19 as day and time; any other length yields
    // null.
    if (day.length() == 10) {
      date = CustomDateTimeFormat.getDayFormat().parse(day);

    } else if (day.length() == 19 || day.length() == 18) {

      date = CustomDateTimeFormat.getDayAndTimeFormat().parse(day);
    } else
      return null;
    // The stored time is applied after parsing, even when the text already held a time.
    DateUtils.setDateTime(date, time);
    return date;
  }
  
  /**
   * Throws NullPointerException when either side converts to null.
   */
  public boolean after(FWDate date) {
    return toClientDate().after(date.toClientDate());
  }
  
  public boolean before(FWDate date) {
    return toClientDate().before(date.toClientDate());
  }

  @Override
  public Object clone() {
    return new FWDate(day, time.doubleValue());
  }

  public static FWDate wrap(String day) {
    return new FWDate(day);
  }
  
  public static Date toDate(String day) {
    // A null day gives the current date, while a day of unsupported length still returns null.
    if (day == null)
      return new Date();
    return wrap(day).toClientDate();
  }
}
