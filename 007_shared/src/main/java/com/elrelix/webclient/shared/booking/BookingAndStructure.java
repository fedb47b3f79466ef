/*
 * Pairs one Booking with a BookingStructure in a single GWT-RPC serializable holder; both fields
 * stay null until their setters are called.
 */
package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

public class BookingAndStructure implements IsSerializable
{
  private BookingStructure bookingStructure;
  private Booking booking;
  
  public BookingAndStructure()
  {
    
  }
  
  public BookingStructure getBookingStructure()
  {
    return bookingStructure;
  }

  public void setBookingStructure( BookingStructure bookingStructure )
  {
    this.bookingStructure = bookingStructure;
  }

  public Booking getBooking()
  {
    return booking;
  }

  public void setBooking( Booking booking )
  {
    this.booking = booking;
  }
}
