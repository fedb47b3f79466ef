/*
 * Serializable state for one user session, carried through GWT RPC: session identity and auth
 * mode, server settings, identity fields, favorites, an objects pool with a JSON string beside it,
 * contact lookup lists, the permission Profile, travel expense settings and six date bounds for
 * viewing, booking and timereporting events. It is almost entirely plain getters and setters; the
 * derived answers are getEffectiveAuthMode, getDivision, which searches the divisions held in
 * serverSettings, and clearPool, which delegates to the objects pool. Profile,
 * travelExpensesConfig, serverSettings and the time frames stay null until set.
 */
package com.elrelix.webclient.shared.user;

import com.elrelix.webclient.shared.CustomField;
import com.elrelix.webclient.shared.Division;
import com.elrelix.webclient.shared.ServerSettings;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.objectsandstructures.ObjectsPool;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User implements IsSerializable
{
  private String sessionID;

  /**
   * GWT RPC does not serialize fields marked GwtTransient, so the token is left out of RPC
   * payloads and arrives as null on the other side.
   */
  @GwtTransient private String authToken;
  /**
   * Null means not set; getEffectiveAuthMode turns that into KEY.
   */
  private AuthMode authMode  = null;

  private long sessionCreated;
  private long sessionTimeOut;

  private ServerSettings serverSettings;

  private String nickName = "";
  private String usersFullName = "";
  private String usersObjectID = "";
  /**
   * Has no default and is null until set.
   */
  private FWObjectTypeHelper.FWObjectType usersObjectType;
  private boolean userIsAResource;
  private boolean userIsAClient;

  /**
   * Favorites, the objects pool and the contact lists start as empty instances, unlike profile and
   * travelExpensesConfig, which start null.
   */
  private Favorites favorites = new Favorites();
  private ObjectsPool objects = new ObjectsPool();

  /**
   * Kept separately from the objects pool; nothing in this class keeps the two in step.
   */
  private String objectsPoolJson = "";

  // contacts
  private List<String> contactTitles = new ArrayList<String>();
  private List<String> contactCategories = new ArrayList<String>();
  private List<CustomField> contactCustomFields = new ArrayList<CustomField>();

  private Profile profile = null;

  // Travel Expenses
  private boolean usesTravelExpenses = false;
  private TravelExpensesConfig travelExpensesConfig = null;

  // Events
  private Date eventsViewableTimeFrameStart = null;
  /**
   * Each of these six bounds is independent and stays null until its setter runs.
   */
  private Date eventsViewableTimeFrameStop = null;
  private Date eventsBookableTimeFrameStart = null;
  private Date eventsBookableTimeFrameStop = null;
  private Date eventsTimereportableTimeFrameStart = null;
  private Date eventsTimereportableTimeFrameStop = null;

  /**
   * GWT RPC needs a no-argument constructor to rebuild instances during deserialization.
   */
  public User(){}

  public void setSessionID(String sessionID) {
    this.sessionID = sessionID;
  }

  public String getSessionID() {
    return sessionID;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthMode(AuthMode authMode) {
    this.authMode = authMode;
  }

  public AuthMode getAuthMode() {
    return authMode;
  }

  /**
   * Null-safe view of authMode: a user that never had a mode set reads as KEY, while getAuthMode
   * still returns the raw null.
   */
  public AuthMode getEffectiveAuthMode() {
    if (authMode == null) {
      return AuthMode.KEY;
    }
    return authMode;
  }

  public long getSessionCreated() {
    return sessionCreated;
  }

  public void setSessionCreated(long sessionCreated) {
    this.sessionCreated = sessionCreated;
  }

  public void setSessionTimeOut(long sessionTimeOut) {
    this.sessionTimeOut = sessionTimeOut;
  }

  public long getSessionTimeOut() {
    return sessionTimeOut;
  }

  public void setServerSettings(ServerSettings serverSettings) {
    this.serverSettings = serverSettings;
  }

  public ServerSettings getServerSettings() {
    return serverSettings;
  }

  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  public String getNickName() {
    return nickName;
  }

  public void setUsersFullName(String usersFullName) {
    this.usersFullName = usersFullName;
  }

  public String getUsersFullName() {
    return usersFullName;
  }

  public void setUsersObjectID(String usersObjectID) {
    this.usersObjectID = usersObjectID;
  }

  public String getUsersObjectID() {
    return usersObjectID;
  }

  public void setUsersObjectType(FWObjectTypeHelper.FWObjectType usersObjectType) {
    this.usersObjectType = usersObjectType;
  }

  public FWObjectTypeHelper.FWObjectType getUsersObjectType() {
    return usersObjectType;
  }

  public boolean isUserIsAResource() {
    return userIsAResource;
  }

  public void setUserIsAResource(boolean userIsAResource) {
    this.userIsAResource = userIsAResource;
  }

  public boolean isUserIsAClient() {
    return userIsAClient;
  }

  public void setUserIsAClient(boolean userIsAClient) {
    this.userIsAClient = userIsAClient;
  }

  public void setProfile(Profile profile)
  {
    this.profile = profile;
  }

  /**
   * May be null, since profile starts null, so it must be checked before asking permission
   * questions.
   */
  public Profile getProfile() {
    return profile;
  }

  public boolean isUsesTravelExpenses() {
    return usesTravelExpenses;
  }

  public void setUsesTravelExpenses(boolean usesTravelExpenses) {
    this.usesTravelExpenses = usesTravelExpenses;
  }

  /**
   * Null until set; TravelExpensesConfig's currency helpers read through this getter.
   */
  public TravelExpensesConfig getTravelExpensesConfig() {
    return travelExpensesConfig;
  }

  public void setTravelExpensesConfig(TravelExpensesConfig travelExpensesConfig) {
    this.travelExpensesConfig = travelExpensesConfig;
  }

  /**
   * Setters replace the whole instance, so references obtained earlier from getFavorites or
   * getObjects keep pointing at the old objects.
   */
  public void setFavorites(Favorites favorites)
  {
    this.favorites = favorites;
  }

  public Favorites getFavorites() {
    return favorites;
  }

  public void setObjects(ObjectsPool objects)
  {
    this.objects = objects;
  }

  public ObjectsPool getObjects() {
    return this.objects;
  }

  public String getObjectsPoolJson() {
    return objectsPoolJson;
  }

  public void setObjectsPoolJson(String objectsPoolJson) {
    this.objectsPoolJson = objectsPoolJson;
  }

  public void setEventsViewableTimeFrameStart(Date eventsViewableTimeFrameStart) {
    this.eventsViewableTimeFrameStart = eventsViewableTimeFrameStart;
  }

  public Date getEventsViewableTimeFrameStart() {
    return eventsViewableTimeFrameStart;
  }

  public void setEventsViewableTimeFrameStop(Date eventsViewableTimeFrameStop) {
    this.eventsViewableTimeFrameStop = eventsViewableTimeFrameStop;
  }

  public Date getEventsViewableTimeFrameStop() {
    return eventsViewableTimeFrameStop;
  }

  public void setEventsBookableTimeFrameStart(Date eventsBookableTimeFrameStart) {
    this.eventsBookableTimeFrameStart = eventsBookableTimeFrameStart;
  }

  public Date getEventsBookableTimeFrameStart() {
    return eventsBookableTimeFrameStart;
  }

  public void setEventsBookableTimeFrameStop(Date eventsBookableTimeFrameStop) {
    this.eventsBookableTimeFrameStop = eventsBookableTimeFrameStop;
  }

  public Date getEventsBookableTimeFrameStop() {
    return eventsBookableTimeFrameStop;
  }

  public void setEventsTimereportableTimeFrameStart(Date eventsTimereportableTimeFrameStart) {
    this.eventsTimereportableTimeFrameStart = eventsTimereportableTimeFrameStart;
  }

  public Date getEventsTimereportableTimeFrameStart() {
    return eventsTimereportableTimeFrameStart;
  }

  public void setEventsTimereportableTimeFrameStop(Date eventsTimereportableTimeFrameStop) {
    this.eventsTimereportableTimeFrameStop = eventsTimereportableTimeFrameStop;
  }

  public Date getEventsTimereportableTimeFrameStop() {
    return eventsTimereportableTimeFrameStop;
  }

  /**
   * Linear search over the divisions in serverSettings by exact, case-sensitive ID; the first
   * match is returned and an unknown ID gives null.
   */
  public Division getDivision(String divisionID)
  {
    // Checked before serverSettings is read, so a null ID returns null even when no settings are
    // present.
    if (divisionID == null) {
      return null;
    }
    // Requires serverSettings to be set for any non-null ID.
    for(Division division: this.serverSettings.getDivisions())
    {
      String divID = division.getID();
      if(divID.equals(divisionID))
      {
        return division;
      }
    }
    return null;
  }

  public List<String> getContactTitles() {
    return contactTitles;
  }

  public void setContactTitles(List<String> contactTitles) {
    this.contactTitles = contactTitles;
  }

  public List<String> getContactCategories() {
    return contactCategories;
  }

  public void setContactCategories(List<String> contactCategories) {
    this.contactCategories = contactCategories;
  }

  public List<CustomField> getContactCustomFields() {
    return contactCustomFields;
  }

  public void setContactCustomFields(List<CustomField> contactCustomFields) {
    this.contactCustomFields = contactCustomFields;
  }

  /**
   * Delegates to clearAll on the current pool; the pool reference and objectsPoolJson stay as they
   * are.
   */
  public void clearPool()
  {
    this.objects.clearAll();
  }
}
