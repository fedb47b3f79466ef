/*
 * Holds one project's identity, name, optional number, company, permission flags and quotation
 * flag as a GWT-serializable value. It also supplies the texts and icon for the Preview interface.
 * Those texts are derived from getProjectNameAndNumber, so the name and number format is defined
 * in one place. Nothing is validated, and setters store whatever they are given.
 */
package com.elrelix.webclient.shared;

import com.elrelix.webclient.shared.ui.icons.FWIconType;
import com.google.gwt.user.client.rpc.IsSerializable;

public class Project implements IsSerializable, Preview
{
	private String id = "";
	private String projectName = "";
	/**
	 * Unlike the other strings this starts as null, not "", and null means "no number" to
	 * getProjectNameAndNumber.
	 */
	private String projectNumber;
	private String companyName = "";
	private boolean allowBooking = false;
	private boolean allowTimereporting = false;
	private boolean isQuotation = false;
	
	public void setId( final String id )
	{
		this.id = id;
	}
	@Override
	public String getId()
	{
		return id;
	}
	public void setProjectName(String projectName) 
	{
		this.projectName = projectName;
	}
	
	public String getProjectName() 
	{
		return projectName;
	}
	
	public String getProjectNumber()
	{
		return projectNumber;
	}
	
	public void setProjectNumber( String projectNumber )
	{
		this.projectNumber = projectNumber;
	}
	
	public void setCompanyName( final String companyName )
	{
		this.companyName = companyName;
	}
	
	public String getCompanyName()
	{
		return companyName;
	}
	
	public boolean isAllowBooking()
	{
		return allowBooking;
	}
	
	public void setAllowBooking( final boolean allowBooking )
	{
		this.allowBooking = allowBooking;
	}
	
	public boolean isAllowTimereporting()
	{
		return allowTimereporting;
	}
	
	public void setAllowTimereporting( final boolean allowTimereporting )
	{
		this.allowTimereporting = allowTimereporting;
	}
	
	public String getProjectNameAndNumber()
	{
		// With name "Alpha" and number "42" the result is "Alpha (42)"; with a null number it is
		// just "Alpha".
		String result = projectName;
		if ( projectNumber != null )
		{
			result += " (" + projectNumber + ")";
		}
		return result;
	}

	public String getDisplayString() 
	{
		// Adds the company after a bullet, e.g. "Alpha (42) • Beta"; an empty company leaves a
		// trailing " • ".
		return getProjectNameAndNumber() + " \u2022 " + companyName;
	}

	public String getReplacementString() 
	{
		// The replacement is the id, not the visible text.
		return getId();
	}
	
	@Override
	public String getFirstLine() 
	{
		return getProjectNameAndNumber();
	}

	@Override
	public String getFooterLeft() 
	{
		// Both footers are always empty for projects.
		return "";
	}

	@Override
	public String getFooterRight() 
	{
		return "";
	}

	@Override
	public FWIconType getIcon() 
	{
		// The icon is the same for every project, whatever its fields hold.
		return FWIconType.COMPANY;
	}

	@Override
	public String getSecondLine() 
	{
		return companyName;
	}
	
	public void setQuotation(final boolean isQuotation)
	{
		this.isQuotation = isQuotation;
	}
	
	public boolean isQuotation()
	{
		return isQuotation;
	}

}
