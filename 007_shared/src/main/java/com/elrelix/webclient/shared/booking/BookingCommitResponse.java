/*
 * Carries the result of committing a booking: the booking id, the day string and any conflicts
 * found. hasConflicts reports only whether a conflicts object is present.
 */
package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

public class BookingCommitResponse implements IsSerializable
{
  /**
   * Starts as an empty string, while day and conflicts start null.
   */
  private String bookingID = "";
  private String day;
  private EventCommitConflicts conflicts;

  public void setBookingID( String bookingID )
  {
    this.bookingID = bookingID;
  }

  public String getBookingID()
  {
    return bookingID;
  }

  public String getDay() {
    return day;
  }

  public void setDay( String day ) {
    this.day = day;
  }

  public EventCommitConflicts getConflicts()
  {
    return conflicts;
  }

  public void setConflicts( EventCommitConflicts conflicts )
  {
    this.conflicts = conflicts;
  }

  /**
   * Only checks for null, so a non-null EventCommitConflicts counts as a conflict however little
   * it holds.
   */
  public boolean hasConflicts()
  {
    return conflicts != null;
  }
}
