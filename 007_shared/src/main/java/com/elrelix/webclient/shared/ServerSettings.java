/*
 * Gathers calendar, time report, request and dashboard settings that the server hands to the
 * client in one serializable object. These are the day start, week start, AM/PM use and default
 * event times. They also include divisions, default breaks, several UI behaviour flags, reminder
 * and working-hour limits and a maximum date. The class is final and has no logic. Each setter
 * stores its value as given, and each getter returns it unchanged.
 */
package com.elrelix.webclient.shared;

import com.elrelix.webclient.shared.timereport.TimeReportTimeBreak;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ServerSettings implements IsSerializable
{
	/**
	 * Time values here are doubles; fields without an initializer, such as the default event start
	 * and stop, default to 0.0.
	 */
	private double dayStartsAt = 0.0;
	private boolean weekStartsOnSunday = false;
	private boolean usesAMPM = false;
	private double defaultEventStartTime;
	private double defaultEventStopTime;
	
	private boolean pdfPrinterAvailable = false;
	/**
	 * Starts as an empty list so getDivisions returns non-null unless setDivisions is passed null.
	 */
	private List<Division> divisions = new ArrayList<Division>();

	/**
	 * Same as divisions: empty by default, and the getter hands out this very list, so callers
	 * that add to it change the settings.
	 */
	private List<TimeReportTimeBreak> defaultBreaks = new ArrayList<TimeReportTimeBreak>();
	private boolean openInvolvedTabAsDefault = false;
	private boolean useSelectiveActivityInheritance = false;
	private boolean openBookingEditWhenTimeReport = false;
	private boolean hideUserNumber = false;
	
	/**
	 * Each numeric limit below has its own on/off flag; setting the number does not change the
	 * flag, and the reverse also holds.
	 */
	private int pendingRequestReminderHours = 0;
	private double requestWorkingHoursStart = 0.0;
	private double requestWorkingHoursStop = 0.0;
	private boolean usePendingRequestReminderHours = false;
	private boolean useRequestWorkingHours = false;
	/**
	 * Null until setMaxDate is called; the Date is stored and returned without copying.
	 */
	private Date maxDate = null;
	
	private boolean enableDashboards = false;


	public void setDayStartsAt( final double dayStartsAt )
	{
		this.dayStartsAt = dayStartsAt;
	}

	public double getDayStartsAt()
	{
		return this.dayStartsAt;
	}

	public void setWeekStartsOnSunday( final boolean weekStartsOnSunday) 
	{
		this.weekStartsOnSunday = weekStartsOnSunday;
	}

	public boolean isWeekStartsOnSunday()
	{
		return this.weekStartsOnSunday;
	}

	public void setUsesAMPM( final boolean usesAMPM )
	{
		this.usesAMPM = usesAMPM;
	}

	public boolean isUsesAMPM()
	{
		return this.usesAMPM;
	}

	public double getDefaultEventStartTime() 
	{
		return defaultEventStartTime;
	}
	
	public void setDefaultEventStartTime(double defaultEventStartTime) 
	{
		this.defaultEventStartTime = defaultEventStartTime;
	}

	public double getDefaultEventStopTime() 
	{
		return defaultEventStopTime;
	}
	
	public void setDefaultEventStopTime(double defaultEventStopTime) 
	{
		this.defaultEventStopTime = defaultEventStopTime;
	}
	
	public boolean isPdfPrinterAvailable() 
	{
		return pdfPrinterAvailable;
	}

	public void setPdfPrinterAvailable(boolean pdfPrinterAvailable)
	{
		this.pdfPrinterAvailable = pdfPrinterAvailable;
	}

	public List<Division> getDivisions() 
	{
		// Returns the stored list itself, not a copy.
		return divisions;
	}

	public void setDivisions(List<Division> divisions) 
	{
		this.divisions = divisions;
	}
	
	public List<TimeReportTimeBreak> getDefaultBreaks()
	{
		return this.defaultBreaks;
	}
	
	public void setDefaultBreaks(final List<TimeReportTimeBreak> defaultBreaks)
	{
		this.defaultBreaks = defaultBreaks;
	}
	
	public void setOpenInvolvedTabAsDefault(final boolean value)
	{
		this.openInvolvedTabAsDefault = value;
	}
	
	/**
	 * Several accessors here drop the get/is prefix and share the field's name, so callers use
	 * that name directly.
	 */
	public boolean openInvolvedTabAsDefault()
	{
		return openInvolvedTabAsDefault;
	}
	
	public boolean useSelectiveActivityInheritance()
	{
		return useSelectiveActivityInheritance;
	}
	
	public void setUseSelectiveActivityInheritance( final boolean useSelectiveActivityInheritance )
	{
		this.useSelectiveActivityInheritance = useSelectiveActivityInheritance;
	}
	
	public void setOpenBookingEditWhenTimeReport(final boolean value)
	{
		openBookingEditWhenTimeReport = value;
	}
	
	public boolean getOpenBookingEditWhenTimeReport()
	{
		return openBookingEditWhenTimeReport;
	}
	
	public void setHideUserNumber(final boolean value)
	{
		hideUserNumber = value;
	}
	
	public boolean getHideUserNumber()
	{
		return hideUserNumber;
	}
	
	public void setPendingRequestReminderHours(final int value)
	{
		pendingRequestReminderHours = value;
	}
	
	public int pendingRequestReminderHours()
	{
		// Returns the stored hours even when usePendingRequestReminderHours is false.
		return pendingRequestReminderHours;
	}
	
	public void setUsePendingRequestReminderHours(final boolean value)
	{
		usePendingRequestReminderHours = value;
	}
	
	public boolean usePendingRequestReminderHours()
	{
		return usePendingRequestReminderHours;
	}
	
	public void setUseRequestWorkingHours(final boolean value)
	{
		useRequestWorkingHours = value;
	}
	
	public boolean useRequestWorkingHours()
	{
		return useRequestWorkingHours;
	}
	
	public void setEnableDashboards(final boolean value)
	{
		enableDashboards = value;
	}
	
	public boolean enableDashboards()
	{
		return enableDashboards;
	}
	
	public void setRequestWorkingHoursStart(final double value)
	{
		requestWorkingHoursStart = value;
	}
	
	public double requestWorkingHoursStart()
	{
		// Returned regardless of useRequestWorkingHours; the flag and the time are independent
		// fields.
		return requestWorkingHoursStart;
	}
	
	public void setRequestWorkingHoursStop(final double value)
	{
		requestWorkingHoursStop = value;
	}
	
	public double requestWorkingHoursStop()
	{
		return requestWorkingHoursStop;
	}
	
	public void setMaxDate(final Date value)
	{
		maxDate = value;
	}
	
	public Date getMaxDate()
	{
		return maxDate;
	}
}
