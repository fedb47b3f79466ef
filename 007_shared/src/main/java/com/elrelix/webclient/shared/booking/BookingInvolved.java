/*
 * Describes one object involved in a booking: its id, its object type and name, an optional object
 * class and activity, notes and its own times. Booking.createNew fills one entry from an assigned
 * object or from the user, and Booking.isMixedTimes compares each entry's times against the
 * booking's. Every string starts as "" and the object type starts null.
 */
package com.elrelix.webclient.shared.booking;

import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.google.gwt.user.client.rpc.IsSerializable;

public class BookingInvolved implements IsSerializable
{
  private String bookingLineID = "";
  private String objectID = "";
  /**
   * Null until set; createNew copies it from the assigned object or from the user's object type.
   */
  private FWObjectTypeHelper.FWObjectType objectType;
  /**
   * createNew stores "TBD" here for object-class assignments, and otherwise the object's or user's
   * name.
   */
  private String name = "";
  private String objectFrameworkName = "";
  private String declinedNote = "";
  /**
   * The object class and activity pairs stay "" when createNew receives no object class or
   * activity.
   */
  private String objectClassID = "";
  private String objectClassName = "";
  private String activityID = "";
  private String activityName = "";
  private String note = "";
  /**
   * Time values in the same form as Booking's; createNew copies them from the booking, and any
   * difference from it makes Booking.isMixedTimes true.
   */
  private double timeIn = 0;
  private double timeOut = 0;
  private String bookingTypeID = "";
  
  public BookingInvolved()
  {
    
  }

  public String getBookingLineID()
  {
    return this.bookingLineID;
  }

  public void setBookingLineID( String bookingLineID )
  {
    this.bookingLineID = bookingLineID;
  }

  public String getObjectID()
  {
    return this.objectID;
  }

  public void setObjectID( String objectID )
  {
    this.objectID = objectID;
  }

  public FWObjectTypeHelper.FWObjectType getObjectType()
  {
    return this.objectType;
  }

  public void setObjectType( FWObjectTypeHelper.FWObjectType objectType )
  {
    this.objectType = objectType;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public String getObjectFrameworkName()
  {
    return objectFrameworkName;
  }

  public void setObjectFrameworkName( String objectFrameworkName )
  {
    this.objectFrameworkName = objectFrameworkName;
  }

  public String getDeclinedNote()
  {
    return declinedNote;
  }

  public void setDeclinedNote( String declinedNote )
  {
    this.declinedNote = declinedNote;
  }
  
  public void setActivityID( String activityID )
  {
    this.activityID = activityID;
  }
  
  public String getActivityID()
  {
    return this.activityID;
  }
  
  public void setActivityName( String activityName )
  {
    this.activityName = activityName;
  }
  
  public String getActivityName()
  {
    return this.activityName;
  }

  public String getObjectClassID() {
    return objectClassID;
  }

  public void setObjectClassID( String objectClassID ) {
    this.objectClassID = objectClassID;
  }

  public String getObjectClassName() {
    return objectClassName;
  }

  public void setObjectClassName( String objectClassName ) {
    this.objectClassName = objectClassName;
  }

  public double getTimeIn()
  {
    return timeIn;
  }

  public void setTimeIn( double timeIn )
  {
    this.timeIn = timeIn;
  }

  public double getTimeOut()
  {
    return timeOut;
  }

  public void setTimeOut( double timeOut )
  {
    this.timeOut = timeOut;
  }
  
  public void setNote( String note )
  {
    this.note = note;
  }
  
  public String getNote()
  {
    return note;
  }
  
  public String getBookingTypeID()
  {
    return bookingTypeID;
  }
  
  public void setBookingTypeID( String bookingTypeID )
  {
    this.bookingTypeID = bookingTypeID;
  }
}
