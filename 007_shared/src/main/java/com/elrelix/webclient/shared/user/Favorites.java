/*
 * Holds three lists of favorite entries as strings, one per FavoriteType, plus a cache timestamp,
 * and travels over GWT RPC. convertType and parseType translate between each enum constant and its
 * textual name, so a name read from elsewhere can be turned into a type and passed to
 * getFavorites, which hands back the matching list. The setters replace whole lists, while the
 * getters return the stored list itself, so callers edit the favorites in place.
 */
package com.elrelix.webclient.shared.user;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Favorites implements IsSerializable
{
  public static enum FavoriteType
  {
    FORVIEWINGEVENTS,
    FORADDINGTOEVENTS,
    FORADDINGTOEXTRAS;
  }

  private Date cacheTimeStamp = null;

  private List<String> forViewingEvents = new ArrayList<String>();
  private List<String> forAddingToEvents = new ArrayList<String>();
  private List<String> forAddingToExtras = new ArrayList<String>();

  /**
   * Case-insensitive name match, e.g. "favoritesforaddingtoevents" gives FORADDINGTOEVENTS; any
   * other string yields null, and a null argument throws NullPointerException.
   */
  public static FavoriteType convertType(String type)
  {
    FavoriteType result = null;
    if(type.equalsIgnoreCase("FavoritesForViewingEvents"))
    {
      result = FavoriteType.FORVIEWINGEVENTS;
    }
    else if(type.equalsIgnoreCase("FavoritesForAddingToEvents"))
    {
      result = FavoriteType.FORADDINGTOEVENTS;
    }
    else if(type.equalsIgnoreCase("FavoritesForAddingToExtras"))
    {
      result = FavoriteType.FORADDINGTOEXTRAS;
    }
    return result;
  }

  /**
   * Inverse of convertType: each constant maps back to its exact-case name, so
   * parseType(convertType(s)) normalizes the case of a recognised name.
   */
  public static String parseType(FavoriteType type)
  {
    String result = null;

    switch(type)
    {
      case FORVIEWINGEVENTS:
        result = "FavoritesForViewingEvents";
        break;
      case FORADDINGTOEVENTS:
        result = "FavoritesForAddingToEvents";
        break;
      case FORADDINGTOEXTRAS:
        result = "FavoritesForAddingToExtras";
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Returns the stored list, not a copy; a null type throws NullPointerException in the switch.
   */
  public List<String> getFavorites(FavoriteType type)
  {
    List<String> result = null;

    switch(type)
    {
      case FORADDINGTOEVENTS:
        result = this.getForAddingToEvents();
        break;
      case FORADDINGTOEXTRAS:
        result = this.getForAddingToExtras();
        break;
      case FORVIEWINGEVENTS:
        result = this.getForViewingEvents();
        break;
    default:
      break;
    }
    return result;
  }

  public Date getCacheTimeStamp() {
    return cacheTimeStamp;
  }

  public void setCacheTimeStamp(Date cacheTimeStamp) {
    this.cacheTimeStamp = cacheTimeStamp;
  }

  public List<String> getForViewingEvents() {
    return forViewingEvents;
  }

  public void setForViewingEvents(List<String> forViewingEvents) {
    this.forViewingEvents = forViewingEvents;
  }

  public List<String> getForAddingToEvents() {
    return forAddingToEvents;
  }

  public void setForAddingToEvents(List<String> forAddingToEvents) {
    this.forAddingToEvents = forAddingToEvents;
  }

  public List<String> getForAddingToExtras() {
    return forAddingToExtras;
  }

  public void setForAddingToExtras(List<String> forAddingToExtras) {
    this.forAddingToExtras = forAddingToExtras;
  }
}
