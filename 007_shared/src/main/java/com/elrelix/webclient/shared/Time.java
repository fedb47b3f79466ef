/*
 * Holds a date and an alarm offset in minutes. It copies the date on the way in and out, so
 * outside changes to a Date do not reach it. compareTo sorts by date, then by alarm minutes.
 */
package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class Time implements Comparable<Time>, Cloneable, IsSerializable
{
	private Date time;
	/**
	 * -1 is the default when no alarm minutes are given.
	 */
	private int alarmMinutesBefore = -1;
	
	public Time() {}
	
	public Time( Date time )
	{
		this(time, -1);
	}
	
	public Time( Date time, int alarmMinutes )
	{
		// Passing a null date throws here.
		this.time = (Date)time.clone();
		this.alarmMinutesBefore = alarmMinutes;
	}
	
	public void setTime( Date time )
	{
		// A null argument is ignored and the previous date is kept.
		if ( null != time )
		{
			this.time = (Date)time.clone();
		}
	}
	
	public Date getTime()
	{
		if ( null == time )
		{
			return null;
		}
		else
		{
			return (Date)time.clone();
		}
	}
	
	public void setAlarmMinutes( int alarmMinutes )
	{
		this.alarmMinutesBefore = alarmMinutes;
	}
	
	public int getAlarmMinutes()
	{
		return this.alarmMinutesBefore;
	}

	@Override
	public int compareTo( Time time )
	{
		// Both dates must be non-null. Equal dates with alarms 5 and 10 give -1.
		int compare = getTime().compareTo( time.getTime() );
		if ( compare == 0 )
		{
			if ( this.getAlarmMinutes() > time.getAlarmMinutes() )
			{
				compare = 1;
			}
			else if ( this.getAlarmMinutes() < time.getAlarmMinutes() )
			{
				compare = -1;
			}
		}
		
		return compare;
	}

	@Override
	public Time clone()
	{
		Time clone = new Time();
		clone.setTime( getTime() );
		clone.setAlarmMinutes( alarmMinutesBefore );
		return clone;
	}
}
