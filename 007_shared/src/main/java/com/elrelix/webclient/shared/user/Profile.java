/*
 * Answers permission and feature questions for a user from a flat list of ProfileProperty entries
 * whose keys are colon-separated paths. Most predicates delegate to parseBooleanValue, where the
 * first property whose key matches decides the answer and only a YES value counts as true, so
 * absent keys mean false. The report lookups instead scan every property and collect all values
 * under one key. The timestamp is stored alongside but not read by any method here.
 */
package com.elrelix.webclient.shared.user;

import com.elrelix.webclient.shared.booking.BookingType;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Profile implements IsSerializable
{
  private Date timeStamp = null;
  private List<ProfileProperty> properties = new ArrayList<ProfileProperty>();

  public Profile(){}

  public void setTimeStamp(Date timeStamp) {
    this.timeStamp = timeStamp;
  }

  public Date getTimeStamp() {
    return timeStamp;
  }

  public void setProperties(List<ProfileProperty> properties) {
    this.properties = properties;
  }

  public List<ProfileProperty> getProperties() {
    return properties;
  }

  public boolean canAccessTier()
  {
    return parseBooleanValue("AllowedAccessTiers:allowWebBrowser");
  }

  public boolean userMustSelectRequestType()
  {
    return parseBooleanValue("Events:Objects:Himself:userMustSelectRequestType");
  }

  public boolean canViewMultiple()
  {
    return parseBooleanValue("Events:canViewMultiple");
  }

  /**
   * Both keys go into one lookup, so whichever matching property comes first in the list decides:
   * with allContacts=no before contactsThatAreInHisDivision=yes the result is false.
   */
  public boolean canSeeContacts()
  {
    return parseBooleanValue("Contacts:Show:allContacts", "Contacts:Show:contactsThatAreInHisDivision");
  }

  public boolean canCreateContacts()
  {
    return parseBooleanValue("Contacts:AllowEditingContact:always","Contacts:AllowEditingContact:ifItIsInHisDivision");
  }

  public boolean canSeeTodos()
  {
    return parseBooleanValue("Todos:enabled");
  }

  public boolean canTimereport()
  {
    return parseBooleanValue("Timereports:enabled");
  }

  /**
   * Three separate lookups ORed together, so each key is judged on its own first match and any YES
   * among them grants access, unlike the single multi-key lookup in canSeeContacts.
   */
  public boolean canTimereportOnProject()
  {
    return parseBooleanValue("Timereports:AllowTimereportingOnProjects:allProjects")
        || parseBooleanValue("Timereports:AllowTimereportingOnProjects:projectsThatAreInHisDivision")
        || parseBooleanValue("Timereports:AllowTimereportingOnProjects:projectsThatHeHasARelationTo");
  }

  public boolean canEditTimereport()
  {
    return parseBooleanValue("Timereports:AllowEditingTimereport:always")
        || parseBooleanValue("Timereports:AllowEditingTimereport:ifItIsInHisDivision")
        || parseBooleanValue("Timereports:AllowEditingTimereport:ifHeHasARelationToItsProject")
        || parseBooleanValue("Timereports:AllowEditingTimereport:ifHeIsInvolvedInIt");
  }

  public boolean allowReportingOverExistingReportedTime()
  {
    return parseBooleanValue("Timereports:AllowEditingTimereport:allowReportingOverExistingReportedTime");
  }

  public boolean allowReportingIntoNextDay()
  {
    return parseBooleanValue("Timereports:AllowEditingTimereport:allowReportingIntoNextDay");
  }
  
  /**
   * Runs with the licence check on: a YES property whose na field is NotLicensed still gives
   * false.
   */
  public boolean canViewPMNumbers()
  {
    return parseBooleanValue(true, "Miscellaneous:showPMNumbers");
  }
  
  public boolean notificationsEnabled()
  {
    return parseBooleanValue("Notifications:enabled");
  }
  
  /**
   * Tasks use their own key; every other booking type, including null, reads the bookings key.
   */
  public boolean canAddInvolved(BookingType type)
  {
    String key = "Events:canAddInvolvedToBookings";
    if(type == BookingType.TASK)
    {
      key = "Events:canAddInvolvedToTasks";
    }
    return parseBooleanValue(key);
  }

  /**
   * Collects the value of every property under this key, in list order and with duplicates kept;
   * the list is empty when none exist.
   */
  public List<String> getUserReports()
  {
    List<String> result = new ArrayList<String>();
    String key = "Events:Objects:Himself:sharedMonthlyBasedReports";
    for(ProfileProperty p: properties)
    {
      if(p.getKey().equalsIgnoreCase(key))
      {
        result.add(p.getValue());
      }
    }
    return result;
  }

  /**
   * True once any property has this key, whatever its value.
   */
  public boolean hasUserReports()
  {
    String key = "Events:Objects:Himself:sharedMonthlyBasedReports";
    for(ProfileProperty p: properties)
    {
      if(p.getKey().equalsIgnoreCase(key))
      {
        return true;
      }
    }
    return false;
  }

  public List<String> getDayPlanReports()
  {
    List<String> result = new ArrayList<String>();
    String key = "Events:sharedDayPlanReports";
    for(ProfileProperty p: properties)
    {
      if(p.getKey().equalsIgnoreCase(key))
      {
        result.add(p.getValue());
      }
    }
    return result;
  }

  public boolean hasDayPlanReports()
  {
    String key = "Events:sharedDayPlanReports";
    for(ProfileProperty p: properties)
    {
      if(p.getKey().equalsIgnoreCase(key))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the first matching property counts, and it must be YES with an empty na field; unlike the
   * licence check in parseBooleanValue, any non-empty na rejects it.
   */
  public boolean canAddBreaksOnAllInvolved()
  {
    String key = "Timereports:AllowEditingTimereport:allowApplyingNewBreaksToAllInvolved";
    for(ProfileProperty p: properties)                    
    {
      if(p.getKey().equalsIgnoreCase(key))
      {
        return p.getNa().equals("") && p.getValueAsType() == ProfileProperty.TypeDef.YES;
      }
    }
    return false;
  }

  public boolean showInvolvedInBookingHeader()
  {
    return parseBooleanValue("Events:ShowEvent:addNamesOfInvolvedObjectsToHeaderInTheWebClient");
  }
  
  public boolean showRequestRecipientUsersList()
  {
    return parseBooleanValue("Events:Objects:Himself:showRequestRecipientUsersList");
  }

  public boolean canModifyApprovedRequests()
  {
    return parseBooleanValue("Events:Objects:Himself:canModifyApprovedRequests");
  }

  public boolean allowEditingEventNotes()
  {
    return parseBooleanValue("Events:AllowEditingEvent:allowEditingNote");
  }
  
  private boolean parseBooleanValue(String... keys)
  {
    return parseBooleanValue(false,keys);
  }
  
  /**
   * Walks properties in list order and stops at the first key match, whether or not its value is
   * YES; keys compare case-insensitively. An unrecognised value converts to null and gives false,
   * as does an empty keys array, which can never match.
   */
  private boolean parseBooleanValue(boolean licenseCheck, String... keys)
  {
    boolean result = false;

    for(ProfileProperty p: properties)
    {
      boolean match = false;      
      
      if(keys.length != 1)
      {
        for(String key: keys)
        {
          if(p.getKey().equalsIgnoreCase(key))
          {
            match = true;
            break;
          }
        }
      }
      else
      {
        match = p.getKey().equalsIgnoreCase(keys[0]);
      }
      
      // did we find the properties key?
      if(!match)
      {
        continue;
      }
      ProfileProperty.TypeDef value = p.getValueAsType();
      if(value == ProfileProperty.TypeDef.YES)
      {
        result = true;
        if(licenseCheck && p.hasMissingLicensed())
        {
          result = false;
        }
      }
      // Breaking even on a non-YES value means a later property with the same key cannot override
      // the first one.
      break;            
    }
  
    return result;
  }

  /**
   * Debug output to standard out, one "key -> value" line per property.
   */
  public void printProperties()
  {
    for(ProfileProperty p: properties)
    {
      System.out.println(p.getKey() + " -> " + p.getValue());
    }
  }
}
