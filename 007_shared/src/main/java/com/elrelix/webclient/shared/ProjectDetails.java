/*
 * Carries the editable details of one project between client and server: name, numbers, division,
 * notes, client contact and custom fields. It also carries an allowEdit flag. clone builds an
 * independent copy by calling clone on the contact and on each custom field. hashCode is built
 * from the field values, so two instances holding equal text give the same hash.
 */
package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class ProjectDetails implements IsSerializable
{
	private String id;
	private String name;
	private String number;
	private String sapNumber;
	private String divisionID;
	private String note;
	private String invoiceNote;
	private ClientContact client;
	/**
	 * Left null until set; clone iterates it, so it must be set before clone is called.
	 */
	private List< CustomField > customFields;
	private boolean allowEdit;
	
	public String getId() 
	{
		return id;
	}

	public void setId( final String id ) 
	{
		this.id = id;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(final String name) 
	{
		this.name = name;
	}

	public String getNumber() 
	{
		return number;
	}

	public void setNumber(String number) 
	{
		this.number = number;
	}

	public String getSAPNumber() 
	{
		return sapNumber;
	}

	public void setSAPNumber(String sapNumber) 
	{
		this.sapNumber = sapNumber;
	}

	public String getDivisionID() 
	{
		return divisionID;
	}

	public void setDivisionID(String divisionID) 
	{
		this.divisionID = divisionID;
	}

	public String getNote() 
	{
		return note;
	}

	public void setNote(String note) 
	{
		this.note = note;
	}

	public String getInvoiceNote() 
	{
		return invoiceNote;
	}

	public void setInvoiceNote(String invoiceNote) 
	{
		this.invoiceNote = invoiceNote;
	}

	public ClientContact getClient() 
	{
		return client;
	}

	public void setClient(ClientContact client) 
	{
		this.client = client;
	}

	public void setAllowEdit( final boolean allowEdit )
	{
		this.allowEdit = allowEdit;
	}
	
	public boolean isAllowEdit()
	{
		return allowEdit;
	}
	
	public List< CustomField > getCustomFields()
	{
		return customFields;
	}
	
	public void setCustomFields( final List< CustomField > customFields )
	{
		this.customFields = customFields;
	}
	
	public String getProjectNameAndNumber()
	{
		// Same format as in Project: name "Alpha" and number "42" give "Alpha (42)", and a null
		// number gives "Alpha".
		String result = name;
		if ( number != null )
		{
			result += " (" + number + ")";
		}
		return result;
	}
	
	@Override
	public int hashCode() 
	{
		// Builds one string from every field except allowEdit and hashes it. Null fields add the
		// text "null", e.g. id "7", name "A" and everything else null give "7Anullnull…". The
		// contact and list add their toString output.
		String hashCode = "";
		hashCode += getId();
		hashCode += getName();
		hashCode += getNumber();
		hashCode += getSAPNumber();
		hashCode += getDivisionID();
		hashCode += getNote();
		hashCode += getInvoiceNote();
		hashCode += getClient();
		hashCode += getCustomFields();
		return hashCode.hashCode();
	}
	
	@Override
	public ProjectDetails clone() 
	{
		final ProjectDetails project = new ProjectDetails();
		project.setId( this.id );
		project.setName( this.name );
		project.setNumber( this.number );
		project.setSAPNumber( this.sapNumber );
		project.setDivisionID( this.divisionID );
		project.setNote( this.note );
		project.setInvoiceNote( this.invoiceNote );
		project.setAllowEdit( this.allowEdit );
		
		// Calls clone on the contact, so client must be non-null here or a NullPointerException is
		// thrown.
		project.setClient( this.client.clone() );
		// Each custom field is replaced by its own clone, so the copy's list holds different
		// CustomField objects than the original.
		project.setCustomFields( this.cloneCustomFields( this.customFields ) );
		
		return project;
	}
	
	private List< CustomField > cloneCustomFields( final List< CustomField > customFields )
	{
		// Always a new ArrayList; an empty input gives an empty list, and a null input throws when
		// iterated.
		final List< CustomField > result = new ArrayList<CustomField>();
		for ( CustomField cf : customFields )
		{
			result.add( cf.clone() );
		}
		return result;
	}
}
