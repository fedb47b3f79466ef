package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;
import com.elrelix.webclient.shared.Dashboard;
import com.elrelix.webclient.shared.FWChart;
import com.elrelix.webclient.shared.FWWebService;
import com.elrelix.webclient.shared.Holiday;
import com.elrelix.webclient.shared.Project;
import com.elrelix.webclient.shared.ProjectDetails;
import com.elrelix.webclient.shared.ServerInfo;
import com.elrelix.webclient.shared.SessionBehavior;
import com.elrelix.webclient.shared.ShiftAvailability;
import com.elrelix.webclient.shared.ToDo;
import com.elrelix.webclient.shared.TodoStructure;
import com.elrelix.webclient.shared.booking.Booking;
import com.elrelix.webclient.shared.booking.BookingAndStructure;
import com.elrelix.webclient.shared.booking.BookingCommitResponse;
import com.elrelix.webclient.shared.booking.BookingProject;
import com.elrelix.webclient.shared.booking.BookingStructure;
import com.elrelix.webclient.shared.booking.DayPlansInfo;
import com.elrelix.webclient.shared.booking.EventSheetsInfo;
import com.elrelix.webclient.shared.booking.EventsInfo;
import com.elrelix.webclient.shared.contact.Company;
import com.elrelix.webclient.shared.contact.CompanyList;
import com.elrelix.webclient.shared.contact.Contact;
import com.elrelix.webclient.shared.contact.ContactList;
import com.elrelix.webclient.shared.contact.ContactListRO;
import com.elrelix.webclient.shared.exceptions.ConnectionException;
import com.elrelix.webclient.shared.exceptions.FWControlledError;
import com.elrelix.webclient.shared.exceptions.UserConnectedException;
import com.elrelix.webclient.shared.exceptions.XmlException;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.timereport.TimeReport;
import com.elrelix.webclient.shared.timereport.TimeReportsList;
import com.elrelix.webclient.shared.timereport.TravelExpenseSheet;
import com.elrelix.webclient.shared.user.AuthMode;
import com.elrelix.webclient.shared.user.Favorites;
import com.elrelix.webclient.shared.user.PMData;
import com.elrelix.webclient.shared.user.User;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

/**
 * Servlet endpoint whose only field is a static flag, so per-call state lives in locals and in the
 * thread-local request and response that the cookie helpers at the end read and write.
 */
public class FWWebServiceImpl extends FWRemoteServiceServlet implements FWWebService {

    /**
     * When true, each service method logs how many milliseconds passed since the time it captured
     * on entry. It is private and is not assigned anywhere in this class.
     */
    private static boolean debugExecTime = false;
    /**
     * The first method which should be called to get the server info from the FW-Server
     *
     * @return ServerInfo (see com.elrelix.webclient.shared.ServerInfo)
     */
    @Override
    public ServerInfo getServerInfo() throws ConnectionException {
        // The servlet itself is handed to loadDefaultConfig before the FWConnect is built, so the
        // connection is created only after that call has run. Login, invitation and the two
        // external login methods follow the same order.
        FWConnect.loadDefaultConfig(this);
        try {
            // The token is whatever the request's auth cookie holds. Callers in this class test it
            // against null, so a client without the cookie reaches the connection with a null
            // token.
            FWConnect connect = new FWConnect(getAuthCookie());
            return connect.getServerInfo();
        } catch (XmlException e) {
            // The XmlException's expired-session flag is carried into the ConnectionException so
            // the client can tell an expired session from other server errors.
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (NullPointerException e) {
            // A NullPointerException is wrapped the same way as the catch-all below, keeping only
            // the message, and such an exception's message may be null.
            throw new ConnectionException(e.getMessage());
        } catch (Exception e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * Called to get the user info by a session id from the sessions pool
     *
     * @return User user (see com.elrelix.webclient.shared.user.User);
     */
    @Override
    public User getUserFromSessionId(String sessionId) throws ConnectionException {
        // Start time for the optional timing log at the end. The service methods below capture it
        // the same way.
        long now = System.currentTimeMillis();

        // The pool lookup comes first. A session id that is not in the pool gives null, and the
        // cookie check below is then skipped.
        User user = SessionsPool.getUserFromSessionId(sessionId);
        String cookieAuthToken = getAuthCookie();
        // Null when the session is unknown, so the condition below never calls a method on a
        // missing user.
        String validAuthToken = user == null ? null : user.getAuthToken();
        // Only COOKIE-mode users are checked: the request must carry a cookie, the pooled user
        // must hold a token, and the two must match ignoring case. Example: a pooled token "ab12"
        // with cookie "AB12" passes, while a missing cookie or "ab13" makes the method return
        // null, as though the session did not exist. Users in any other auth mode are returned on
        // the session id alone.
        if((user != null) && (user.getEffectiveAuthMode() == AuthMode.COOKIE) && ((cookieAuthToken == null) || (validAuthToken == null) || !validAuthToken.equalsIgnoreCase(cookieAuthToken))) {
            Log.debug("Auth token mismatch");
            // Dropping the user here makes every caller see an unknown session. getSessionUser
            // turns that into an expired-session ConnectionException, and the expiry handlers then
            // find no user to evict.
            user = null;
        }
        if (debugExecTime) Log.debug("Service method \'getUserFromSessionId\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return user;
    }

    /**
     * The user of the session for a service call. A session that getUserFromSessionId does not
     * give (not in the pool, or its auth cookie missing or not matching) is reported as expired,
     * as the FW server reports a session it no longer knows.
     */
    private User getSessionUser(String sessionId) throws ConnectionException {
        // Goes through getUserFromSessionId, so the COOKIE-mode token check applies to every
        // method that resolves its user this way.
        User user = getUserFromSessionId(sessionId);
        if (user == null) {
            // The second argument sets the same expired-session flag that the XmlException
            // handlers forward, so the client handles both cases alike.
            throw new ConnectionException("Session Expired", true);
        }
        return user;
    }

    /**
     * Finds the pooled user from the auth cookie alone, without any session id from the client.
     */
    @Override
    public User getUserFromSession() throws ConnectionException {
        long now = System.currentTimeMillis();
        User user;
        // The session id plays no part here, because the cookie token is the lookup key.
        String authToken = getAuthCookie();
        // Without a cookie the pool is not consulted and null is returned. There is no auth-mode
        // check, because only a user whose token equals the cookie can be found this way.
        if (authToken != null) {
            user = SessionsPool.getUserFromAuthToken(authToken);
        } else {
            user = null;
        }
        if (debugExecTime) Log.debug("Service method \'getUserFromSession\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return user;
    }
    
    /**
     * Used to login a user with the given credentials from the FW-Server
     *
     * @param username (for e.g. test)
     * @param password (for e.g. test)
     * @param language (for e.g. en)
     * @param acceptsToS (for e.g. false)
     * @param sessionBehavior
     *
     * @return a User (see com.elrelix.webclient.shared.user.User)
     */
    @Override
    public User login(String username, String password, String language, Boolean acceptsToS, SessionBehavior sessionBehavior, String browserDescription, String timezone) throws ConnectionException, UserConnectedException {
        long now = System.currentTimeMillis();

        // The message is built only when debug logging is enabled, even though it is written at
        // info level.
        if (Log.isDebugEnabled()) {
            Log.info("Connecting with: " + browserDescription + ", Time zone: " + timezone);
        }

        // Stays null until connect.login returns. A null User from that call fails at the pool
        // check below, so this method never returns null.
        User user = null;
        FWConnect.loadDefaultConfig(this);
        try {
            // No token is passed because no session exists yet. For COOKIE mode, the token later
            // comes from the returned User, not from the request.
            FWConnect connect = new FWConnect(null);
            // Server errors from this call reach the XmlException handler at the end, which
            // forwards the expired-session, expired-password and terms-not-accepted flags.
            user = connect.login(username, password, language, acceptsToS, browserDescription, timezone);

            // Conflict handling runs only when the pool already holds a session for the same user
            // object id; otherwise the switch is skipped. A null sessionBehavior reaches the
            // switch only in this case, and then throws a NullPointerException that none of the
            // catches below handle.
            if (SessionsPool.isUserConnected(user.getUsersObjectID())) {
                switch (sessionBehavior) {
                    case ALLOW_MULTIPLE_SESSIONS:
                        // ALLOW_MULTIPLE_SESSIONS keeps the existing sessions but first evicts
                        // those older than the multiSessionTimeout init parameter, which is read
                        // as minutes. Without a servlet context or without the parameter, nothing
                        // is evicted.
                        ServletContext config = getServletContext();
                        if (config != null && config.getInitParameter("multiSessionTimeout") != null) {
                            Integer timeout = null;
                            try {
                                // A non-numeric value leaves timeout null and turns pruning off
                                // instead of failing the login.
                                timeout = Integer.parseInt(config.getInitParameter("multiSessionTimeout"));
                            } catch (NumberFormatException e) {
                            }
                            // Zero and negative values also turn pruning off. Example: a timeout
                            // of 30 gives 1000 * 60 * 30 = 1,800,000 ms, so a session created at
                            // time T is removed once the current time passes T + 1,800,000.
                            if (timeout != null && timeout > 0) {
                                long timeoutInMillis = 1000 * 60 * timeout;

                                for (User u : SessionsPool.getUsersFromUserId(user.getUsersObjectID())) {
                                    // Age is measured from the session's creation time, so a
                                    // session still in active use is evicted once it is old
                                    // enough.
                                    if (System.currentTimeMillis() > u.getSessionCreated() + timeoutInMillis) {
                                        SessionsPool.removeUser(u);
                                    }
                                }
                            }
                        }
                        break;
                    case CLOSE_OLD_SESSIONS:
                        // CLOSE_OLD_SESSIONS evicts every pooled session of this user, so only the
                        // session being created remains afterwards.
                        for (User u : SessionsPool.getUsersFromUserId(user.getUsersObjectID())) {
                            SessionsPool.removeUser(u);
                        }
                        break;
                    case HALT_ON_OLD_SESSIONS:
                        // HALT_ON_OLD_SESSIONS aborts the login. UserConnectedException is not
                        // among the catches below, so it reaches the client as declared, and the
                        // new User is never added to the pool.
                        throw new UserConnectedException("User Is Already Connected");
                }
            }
            // Added only after the switch, so the removal loops above walk the earlier sessions
            // only and cannot evict the one just created.
            SessionsPool.addUser(user);

            // In COOKIE mode the token goes onto the response as a cookie. Later calls read it
            // back through getAuthCookie, and getUserFromSessionId compares it with the pooled
            // token.
            if(user.getEffectiveAuthMode() == AuthMode.COOKIE) {
                setAuthCookie(user.getAuthToken());
            }

            //Load favorites
            Favorites favorites = getFavorites(user.getSessionID(), user.getAuthToken());
            // The User's own token is passed to the favorites call instead of getAuthCookie,
            // because the cookie set above is only on the response and not on the request being
            // served.
            user.setFavorites(favorites);
            //Load objects of user
            getObjects(user.getSessionID());

            //Pre-Load contacts
            if (Contacts.getCacheVersion() == -1) {
                // A failure here is swallowed. The login still succeeds, but the user then has no
                // contact titles, categories or custom fields set.
                try {
                    // Uses the User's token, like the favorites call, because the request may not
                    // carry the cookie yet.
                    ContactListRO contactList = Contacts.getContactsList(user.getSessionID(), user.getAuthToken());
                    user.setContactTitles(contactList.getTitles());
                    user.setContactCategories(contactList.getCategories());
                    user.setContactCustomFields(contactList.getCustomFields());
                } catch (Exception e) {
                    //Ignore exception here
                }
            }

        } catch (UnknownHostException e) {
            // Transport, hashing and parser failures become plain ConnectionExceptions carrying
            // only the message. Runtime exceptions are not in this list and propagate as they are.
            throw new ConnectionException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            // The three flags let the client tell an expired session, an expired password and
            // terms of service not yet accepted apart. changeExpiredPassword below works from a
            // username, so it can run without a session.
            throw new ConnectionException(e.getMessage(), e.isExpiredSession(), e.isExpiredPassword(), e.isTermsNotAccepted());
        }
        if (debugExecTime) Log.debug("Service method \'login\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return user;
    }


	/**
	 * Returns the string produced by FWConnect.loginWithExternal. Neither SessionsPool nor the
	 * auth cookie is touched.
	 */
	@Override
	public String loginWithExternal() throws ConnectionException {
		FWConnect.loadDefaultConfig(this);
        try {
            // No token is passed, as in login, because the caller has no session at this point.
            FWConnect connect = new FWConnect(null);
            return connect.loginWithExternal();
        } catch (XmlException e) {
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (NullPointerException e) {
            throw new ConnectionException(e.getMessage());
        } catch (Exception e) {
            // The catch-all also wraps runtime exceptions, so every failure reaches the client as
            // a ConnectionException without the expired flag.
            throw new ConnectionException(e.getMessage());
        }	
	}
	
	/**
	 * Same pattern as loginWithExternal: configuration first, then a connection without a token,
	 * and the result string is passed back unchanged.
	 */
	@Override
	public String loginWithAppleConnect() throws ConnectionException {
		FWConnect.loadDefaultConfig(this);
        try {
            FWConnect connect = new FWConnect(null);
            // The pool and the cookie are left alone; only the string from the connection is
            // returned.
            return connect.loginWithAppleConnect();
        } catch (XmlException e) {
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (NullPointerException e) {
            throw new ConnectionException(e.getMessage());
        } catch (Exception e) {
            throw new ConnectionException(e.getMessage());
        }	
	}

    /**
     * Used to logout of a given session
     *
     * @param sessionID (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     *
     * @return true if it succeeded
     */
    @Override
    public Boolean logout(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();
        // Replaced by the server's answer. The method returns true only when connect.logout
        // reports success.
        Boolean result = true;
        try {
            // Built with the request's cookie token. Unlike the login methods, no
            // loadDefaultConfig call comes first.
            FWConnect connect = new FWConnect(getAuthCookie());
            result = connect.logout(sessionId);
            // Local cleanup happens only after the server confirms. On false, the pooled User and
            // the cookie stay in place and false is returned.
            if (result) {
                // This lookup applies the COOKIE-mode token check, so a COOKIE-mode session is
                // found here only when the request still carries its matching token.
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
                // The cookie is cleared only for COOKIE-mode users, just as login sets it only for
                // them.
                if(user != null && user.getEffectiveAuthMode() == AuthMode.COOKIE) {
                    clearAuthCookie();
                }
            }
        } catch (UnknownHostException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                // Uses the raw pool lookup, without the cookie check, so a session the server
                // reports as expired is removed from the pool whatever cookie the request carries.
                SessionsPool.removeUser(SessionsPool.getUserFromSessionId(sessionId));
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'logout\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Sends an invitation id and a password to the server through a connection without a token,
     * and returns the server's Boolean answer.
     */
    @Override
    public Boolean invitation(String invitationId, String password) throws ConnectionException {
        long now = System.currentTimeMillis();
        Boolean result = false;
        FWConnect.loadDefaultConfig(this);
        // Built outside the try block because its constructor throws none of the caught types
        // here. Configuration is loaded first, as in login.
        FWConnect connect = new FWConnect(null);
        try {
            result = connect.invitation(invitationId, password);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            // Unlike most handlers, this one neither forwards the expired-session flag nor removes
            // anything from the pool.
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'invitation\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;

    }

    /**
     * Delegates with a null type array, which the overload below passes on unchanged to
     * Contacts.getContactsList.
     */
    @Override
    public List<ContactList> getContactList(String sessionId) throws ConnectionException {
        return getContactList(sessionId, null);
    }
    /**
     * Called to get the contact list
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return List<ContactList>
     */
    @Override
    public List<ContactList> getContactList(String sessionId, Contact.ContactType contactTypes[]) throws ConnectionException {
        long now = System.currentTimeMillis();

        //Check for user permission
        User user = getSessionUser(sessionId);
        // An unknown or cookie-mismatched session has already thrown an expired-session error
        // inside getSessionUser. A known user without the contacts right is refused with an error
        // that is not flagged as expired.
        if (!user.getProfile().canSeeContacts()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The Contacts");
        }

        List<ContactList> contactList = null;

        try {
            // The helper returns a wrapper. Only its contact list is handed back; the titles,
            // categories and custom fields in it are read in this class only by login.
            contactList = Contacts.getContactsList(sessionId, getAuthCookie(), contactTypes).getContacts();

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                // The user resolved at the start is reused for eviction, so the pool is not
                // searched a second time.
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getContactList\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return contactList;
    }

    /**
     * Called to get contact company Id
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param contactId contact id
     * @return String
     */
    @Override
    public String getContactCompanyId(String sessionId, String contactId) throws ConnectionException {
        long now = System.currentTimeMillis();

        String companyId = null;

        try {
            // No user is resolved up front. Only when the server reports an expired session is the
            // user looked up, through the cookie-checked getUserFromSessionId, so that it can be
            // evicted.
            companyId = Contacts.getContactCompanyId(sessionId, getAuthCookie(), contactId);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                SessionsPool.removeUser(getUserFromSessionId(sessionId));
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getContactCompanyId\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return companyId;
    }

    /**
     * Called to get the contact company list
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return List<CompanyList>
     */
    @Override
    public List<CompanyList> getCompanyList(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();

        //Check for user permission
        User user = getSessionUser(sessionId);
        // Companies fall under the same canSeeContacts right as persons.
        if (!user.getProfile().canSeeContacts()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The Contacts");
        }

        List<CompanyList> companyList = null;

        try {
            // Fetched with the request cookie. getCompaniesSuggest falls back to this method when
            // the no-argument company list is empty.
            companyList = Contacts.getCompaniesList(sessionId, getAuthCookie());

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getCompanyList\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return companyList;
    }

    /**
     * Called to get contact details by contact id
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param contactId (for e.g. 1_1TIEFAYW1YF3X00X1429535010687X00009)
     * @param customFieldValue custom field value
     *
     * @return Contact
     */
    @Override
    public Contact getContactDetails(String sessionId, String contactId, String customFieldValue) throws ConnectionException {
        long now = System.currentTimeMillis();

        //Check for user permission
        User user = getSessionUser(sessionId);
        if (!user.getProfile().canSeeContacts()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The Contacts");
        }

        Contact contact = null;

        try {
            // customFieldValue is passed unchanged to Contacts.getContact together with the
            // contact id.
            contact = Contacts.getContact(sessionId, getAuthCookie(), contactId, customFieldValue);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getContactDetails\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return contact;
    }

    /**
     * Returns the contacts visible to the caller whose name contains the query, at most limit of
     * them when limit is positive.
     */
    @Override
    public List<ContactList> getContactsSuggest(String sessionId, final String query, int limit, Contact.ContactType[] contactTypes, final boolean strictMatch) throws ConnectionException {
        long now = System.currentTimeMillis();
        final List<ContactList> contactList;

        // The session is resolved and checked before any list is read, so an expired session fails
        // here even when a held list could have answered.
        if (!getSessionUser(sessionId).getProfile().canSeeContacts()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The Contacts");
        }

        // A cache version other than -1 selects the no-argument list, and contactTypes is not
        // applied on that path. With -1 the list is fetched through getContactList, which checks
        // the permission again and passes contactTypes on.
        if (Contacts.getCacheVersion() != -1) {
            contactList = Contacts.getContactsList().getContacts();
        } else {
            contactList = getContactList(sessionId, contactTypes);
        }
        // Lowercasing both the query and each candidate makes this a case-insensitive substring
        // test. A null query throws NullPointerException here, and an empty query matches every
        // visible contact.
        final String lowerQuery = query.toLowerCase();
        // Looked up again for the owner filter; the session already passed the check above.
        final String userId = getUserFromSessionId(sessionId).getUsersObjectID();
        Collection<ContactList> matchingList = Collections2.filter(contactList, new Predicate<ContactList>() {
            @Override
            public boolean apply(ContactList contact) {
                String ownerId = contact.getOwnerId();
                //If user is not in owners, skip contact
                if (!ownerId.isEmpty() && !ownerId.equalsIgnoreCase(userId)) {
                    return false;
                }

                // strictMatch searches only the full name; otherwise the display string is
                // searched.
                if (strictMatch) {
                    return contact.getFullName().toLowerCase().contains(lowerQuery);
                } else {
                    return contact.getDisplayString().toLowerCase().contains(lowerQuery);
                }
            }
        });
        // Collections2.filter returns a lazy view. Copying it into an ArrayList runs the predicate
        // once per contact and gives a list that subList can slice.
        List<ContactList> result = new ArrayList<ContactList>(matchingList);
        // A positive limit keeps the first matches in source order, and zero or a negative limit
        // returns all of them. Example: 12 matches with limit 5 give the first 5, while limit 20
        // becomes min(20, 12) = 12 and keeps all. The slice is copied into a new list.
        if (limit > 0) {
            limit = Math.min(limit, result.size());
            result = new ArrayList<ContactList>(result.subList(0, limit));
        }
        if (debugExecTime) Log.debug("Service method \'getContactsSuggest\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Returns one contact per distinct company name that contains the query, restricted to the
     * contacts the caller may see.
     */
    @Override
    public List<ContactList> getContactCompaniesSuggest(String sessionId, final String query, int limit, Contact.ContactType[] contactTypes) throws ConnectionException {
        long now = System.currentTimeMillis();
        final List<ContactList> contactList;

        if (!getSessionUser(sessionId).getProfile().canSeeContacts()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The Contacts");
        }

        // Same source rule as getContactsSuggest: the no-argument list when the version is not -1,
        // otherwise a permission-checked fetch that uses contactTypes.
        if (Contacts.getCacheVersion() != -1) {
            contactList = Contacts.getContactsList().getContacts();
        } else {
            contactList = getContactList(sessionId, contactTypes);
        }
        final String lowerQuery = query.toLowerCase();
        final String userId = getUserFromSessionId(sessionId).getUsersObjectID();

        //prepare result list
        List<String> addedCompanies = new ArrayList<String>();
        // Company names already returned. As a List, it is scanned in full for each duplicate
        // test.
        List<ContactList> result = new ArrayList<ContactList>();
        //iterate and find the result
        for (ContactList contact : contactList) {
            // The same owner rule as in getContactsSuggest: an empty owner id is visible to all
            // users, otherwise it must equal the caller's id, ignoring case.
            String ownerId = contact.getOwnerId();

            //If user is not in owners, skip contact
            if (!ownerId.isEmpty() && !ownerId.equalsIgnoreCase(userId)) {
                continue;
            }

            //Check for company name contain the search string
            boolean match = contact.getCompanyName().toLowerCase().contains(lowerQuery);

            //check for company name already added to the result
            match = match && !addedCompanies.contains(contact.getCompanyName());

            // Matching ignores case, but the duplicate test compares exact strings. So contacts at
            // "Alpha" and "ALPHA" both appear, while a second "Alpha" is skipped. The first
            // contact of each company in list order stands for it.
            if (match) {
                result.add(contact);
                addedCompanies.add(contact.getCompanyName());
            }
        }
        // Truncation works as in getContactsSuggest: a positive limit keeps the first matches, and
        // anything else keeps all.
        if (limit > 0) {
            limit = Math.min(limit, result.size());
            result = new ArrayList<ContactList>(result.subList(0, limit));
        }
        if (debugExecTime) Log.debug("Service method \'getContactsSuggest\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }


    /**
     * Returns companies whose display string contains the query, case-insensitively, at most limit
     * of them when limit is positive.
     */
    @Override
    public List<CompanyList> getCompaniesSuggest(String sessionId, final String query, int limit) throws ConnectionException {
        long now = System.currentTimeMillis();
        if (!getSessionUser(sessionId).getProfile().canSeeContacts()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The Contacts");
        }
        // The no-argument Contacts.getCompaniesList() is tried first. Only an empty result leads
        // to a server fetch through getCompanyList, which checks the permission a second time.
        List<CompanyList> companiesList = Contacts.getCompaniesList();

        if (companiesList.size() == 0) {
            companiesList = getCompanyList(sessionId);
        }

        final String lowerQuery = query.toLowerCase();

        Collection<CompanyList> matchingList = Collections2.filter(companiesList, new Predicate<CompanyList>() {
            @Override
            public boolean apply(CompanyList company) {
                // There is no owner filter for companies; only the display string is matched.
                return company.getDisplayString().toLowerCase().contains(lowerQuery);
            }
        });
        List<CompanyList> result = new ArrayList<CompanyList>(matchingList);
        // A positive limit keeps the first matches in list order, and zero or a negative limit
        // keeps all.
        if (limit > 0) {
            limit = Math.min(limit, result.size());
            result = new ArrayList<CompanyList>(result.subList(0, limit));
        }
        if (debugExecTime) Log.debug("Service method \'getCompaniesSuggest\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Called to get detail of single contact company
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param companyId (for e.g. 123456)
     *
     * @return Company
     */
    @Override
    public Company getCompanyDetails(String sessionId, String companyId, String customFieldValue) throws ConnectionException {
        long now = System.currentTimeMillis();

        //Check for user permission
        User user = getSessionUser(sessionId);
        if (!user.getProfile().canSeeContacts()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The Contacts");
        }

        Company company = null;

        try {
            // customFieldValue is forwarded unchanged, as for contact details.
            company = Contacts.getCompany(sessionId, getAuthCookie(), companyId, customFieldValue);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                // Evicts the user already resolved at the permission check.
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getCompanyDetails\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return company;
    }

    /**
     * Called to return the list of todos
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return List<ToDo>
     */
    @Override
    public List<ToDo> getTodos(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();

        //Check for user permission
        User user = getSessionUser(sessionId);
        if (!user.getProfile().canSeeTodos()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The ToDos");
        }

        List<ToDo> todoList = null;

        try {
            todoList = Todos.getTodosList(sessionId, getAuthCookie());

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getTodos\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return todoList;
    }

    /**
     * Called to return the todo
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param todo todo to load
     * @return ToDo
     */
    @Override
    public ToDo getTodo(String sessionId, ToDo todo) throws ConnectionException {
        long now = System.currentTimeMillis();

        //Check for user permission
        User user = getSessionUser(sessionId);
        if (!user.getProfile().canSeeTodos()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The ToDos");
        }

        ToDo newTodo = null;

        try {
            newTodo = Todos.getTodo(sessionId, getAuthCookie(), todo);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getTodo\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return newTodo;
    }

    /**
     * Called to get the total of todos
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     *
     * @return Integer total todos
     */

    @Override
    public Integer getTodosTotal(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();

        //Check for user permission
        User user = getSessionUser(sessionId);
        // The total uses the same canSeeTodos gate as the list itself.
        if (!user.getProfile().canSeeTodos()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access The ToDos");
        }

        try {
            // Returns from inside the try, so the timing log is written only on success; every
            // failure leaves through one of the catches.
            Integer total = Todos.getTodosTotal(sessionId, getAuthCookie());
            if (debugExecTime) Log.debug("Service method \'getTodosTotal\' finished after " + (System.currentTimeMillis() - now) + " ms");
            return total;
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * Called to get the ToDoStructure
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     *
     * @return Todo Structure
     */
    @Override
    public TodoStructure getTodoStructure(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();

        TodoStructure todoStructure = null;

        try {
            todoStructure = Todos.getTodoStructure(sessionId, getAuthCookie());

        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                // Looked up through getUserFromSessionId, so in COOKIE mode a request without the
                // matching cookie finds no user to evict.
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getTodoStructure\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return todoStructure;
    }

    @Override
    public String commitTodo(String sessionId, ToDo todo) throws ConnectionException {
        long now = System.currentTimeMillis();
        String todoID = null;

        try {
            // Only XmlException can mark the session as expired; the other three failures are
            // wrapped without the flag.
            todoID = Todos.commitTodo(sessionId, getAuthCookie(), todo);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'commitTodo\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return todoID;
    }

    /**
     * Called to mark a todo as done
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param todo todo
     *
     * @return Boolean
     */
    @Override
    public Boolean setTodoIsDone(String sessionId, ToDo todo, boolean isDone) throws ConnectionException {
        long now = System.currentTimeMillis();
        Boolean result = false;

        try {
            result = Todos.setTodoIsDone(sessionId, getAuthCookie(), todo, isDone);
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'setTodoIsDone\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Called to mark a todo as declined
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param todo todo
     * @param isDeclined declined status
     *
     * @return Boolean
     */
    @Override
    public Boolean setTodoIsDeclined(String sessionId, ToDo todo, boolean isDeclined) throws ConnectionException {
        long now = System.currentTimeMillis();
        // Has no initial value. Java's definite-assignment rule still holds at the return, because
        // every catch below throws.
        Boolean result;

        try {
            // isDeclined is forwarded as the new declined state.
            result = Todos.setTodoIsDeclined(sessionId, getAuthCookie(), todo, isDeclined);
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'setTodoIsDeclined\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Called to set visibility state of todo
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param todo todo
     * @param isHidden hide todo from the list
     * @return Boolean value
     * @throws ConnectionException throws exception if the connection to the server has some issue or if the session is expired
     */
    @Override
    public Boolean setTodoIsHidden(String sessionId, ToDo todo, boolean isHidden) throws ConnectionException {
        long now = System.currentTimeMillis();
        Boolean result = false;

        try {
            result = Todos.setTodoIsHidden(sessionId, getAuthCookie(), todo, isHidden);
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'setTodoIsHidden\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Called to delete a todo from the server
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param todo todo
     * @return Boolean
     * @throws ConnectionException throws exception if the connection to the server has some issue or if the session is expired
     */
    @Override
    public Boolean deleteTodo(String sessionId, ToDo todo) throws ConnectionException {
        long now = System.currentTimeMillis();
        Boolean result = false;

        try {
            result = Todos.deleteTodo(sessionId, getAuthCookie(), todo);
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'deleteTodo\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Sends a travel expense sheet to TimeReports for validation and returns the sheet that comes
     * back.
     */
    @Override
    public TravelExpenseSheet validateTravelExpenseSheet(String sessionId, TravelExpenseSheet sheet) throws ConnectionException, FWControlledError {
        long now = System.currentTimeMillis();
        TravelExpenseSheet result = null;
        try {
            // FWControlledError is declared but not caught here, so if TimeReports throws it, it
            // reaches the client unchanged instead of being wrapped.
            result = TimeReports.validateTravelExpenseSheet(sessionId, getAuthCookie(), sheet);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'validateTravelExpenseSheet\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Called to get a list of the not done time reports
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param userId (for e.g. 1_1TIEFAYW1YF3X00X1416324999369X0000C)
     * @return List<TimeReportsList>
     */
    @Override
    public List<TimeReportsList> getNotDoneTimeReports(String sessionId, String userId) throws ConnectionException {
        long now = System.currentTimeMillis();

        List<TimeReportsList> timeReportsList = null;

        try {
            // userId is forwarded as given to TimeReports, together with the session id and the
            // cookie.
            timeReportsList = TimeReports.getNotDoneTimeReports(sessionId, getAuthCookie(), userId);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getNotDoneTimeReports\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return timeReportsList;
    }

    /**
     * Same shape as getNotDoneTimeReports, but backed by TimeReports.getRecentTimeReports.
     */
    @Override
    public List<TimeReportsList> getRecentTimeReports(String sessionId, String userId) throws ConnectionException {
        long now = System.currentTimeMillis();

        List<TimeReportsList> timeReportsList = null;

        try {
            // A ParseException from the helper is wrapped below without the expired flag.
            timeReportsList = TimeReports.getRecentTimeReports(sessionId, getAuthCookie(), userId);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getRecentTimeReports\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return timeReportsList;
    }

    /**
     * Returns travel expenses in the same TimeReportsList form as the time report lists, using
     * TimeReports.getTravelExpenses.
     */
    @Override
    public List<TimeReportsList> getTravelExpenses(String sessionId, String userId) throws ConnectionException {
        long now = System.currentTimeMillis();

        List<TimeReportsList> travelExpensesList = null;

        try {
            travelExpensesList = TimeReports.getTravelExpenses(sessionId, getAuthCookie(), userId);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getTravelExpenses\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return travelExpensesList;
    }

    /**
     * Called to get the TimeReport for the given booking and day
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param bookingId (for e.g. 1_1TIEFAYW1YF3X00X1416329621797X00005)
     * @param day (for e.g. 20141120)
     *
     * @return TimeReport (see com.elrelix.webclient.shared.timereport.TimeReport)
     */
    @Override
    public TimeReport getTimeReportDetails(String sessionId, String bookingId, String day, Boolean calledFromTravelExpenses, String travelExpenseId) throws ConnectionException {
        long now = System.currentTimeMillis();

        TimeReport timeReport = null;

        try {
            // day is the string form shown in the javadoc example and is not parsed here. The two
            // travel-expense arguments are passed through as well.
            timeReport = TimeReports.getTimeReport(sessionId, getAuthCookie(), bookingId, day, calledFromTravelExpenses, travelExpenseId);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getTimeReportDetails\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return timeReport;
    }

    /**
     * Called to return the total of not done time reports
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param userId (for e.g. 1_1TIEFAYW1YF3X00X1416324999369X0000C)
     * @return Integer total not done time reports
     */
    @Override
    public Integer getNotDoneTimeReportsTotal(String sessionId, String userId) throws ConnectionException {
        long now = System.currentTimeMillis();

        // The count is the size of the full list from getNotDoneTimeReports, so it costs one full
        // fetch and inherits that method's error wrapping and eviction. Example: 7 open reports
        // give 7.
        List<TimeReportsList> timeReportsList = getNotDoneTimeReports(sessionId, userId);
        if (debugExecTime) Log.debug("Service method \'getNotDoneTimeReportsTotal\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return timeReportsList.size();
    }


    /**
     * Called to commit a timereport
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param timeReport (for e.g. com.elrelix.webclient.shared.timereport.TimeReport)
     * @return String
     */
    @Override
    public String commitTimeReport(String sessionId, TimeReport timeReport) throws ConnectionException, FWControlledError {
        long now = System.currentTimeMillis();
        // Starts as the empty string. A returned value replaces it, and any failure throws before
        // it is read.
        String result = "";

        try {
            // As with the sheet validation, a FWControlledError from the helper passes through
            // unwrapped, while the other failures become ConnectionException.
            result = TimeReports.commitTimeReport(sessionId, getAuthCookie(), timeReport);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'commitTimeReport\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Get Events and allocations for a given day
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param objectId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param objectType (for e.g. FWObjectType.User)
     * @param day (for e.g. 20140825)
     */
    @Override
    public EventSheetsInfo getEventSheet(String sessionId, String objectId, FWObjectTypeHelper.FWObjectType objectType, String day) throws ConnectionException {
        long now = System.currentTimeMillis();
        User user = getSessionUser(sessionId);
        // A user may always read its own object; any other objectId needs canViewMultiple. The
        // comparison here is case-sensitive, unlike the owner test in the contact suggestions.
        // Example: a user "U1" asking for "U1" passes without the right, but asking for "u1" needs
        // it.
        if (!user.getUsersObjectID().equals(objectId) && !user.getProfile().canViewMultiple()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access Other Objects");
        }
        EventSheetsInfo result = null;
        try {
            // Events receives the resolved User instead of the session id and the cookie.
            result = Events.getEventSheet(user, objectId, objectType, day);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getEventSheet\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Returns the events of one object for a list of days, under the same
     * own-object-or-canViewMultiple rule as getEventSheet.
     */
    @Override
    public EventsInfo getEvents(String sessionId, String objectId, FWObjectTypeHelper.FWObjectType objectType, List<String> days) throws ConnectionException {
        long now = System.currentTimeMillis();
        User user = getSessionUser(sessionId);
        if (!user.getUsersObjectID().equals(objectId) && !user.getProfile().canViewMultiple()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access Other Objects");
        }
        EventsInfo eventsInfo = null;
        try {
            // The days list is forwarded as given, together with the resolved User.
            eventsInfo = Events.getEvents(user, objectId, objectType, days);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getEvents\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return eventsInfo;
    }

    /**
     * Returns day plans for one object and a list of days, with the same access rule and error
     * handling as getEvents.
     */
    @Override
    public DayPlansInfo getDayPlans(String sessionId, String objectId, FWObjectTypeHelper.FWObjectType objectType, List<String> days) throws ConnectionException {
        long now = System.currentTimeMillis();
        User user = getSessionUser(sessionId);
        if (!user.getUsersObjectID().equals(objectId) && !user.getProfile().canViewMultiple()) {
            throw new ConnectionException("This User Doesn't Have Permission To Access Other Objects");
        }
        DayPlansInfo dayPlansInfo = null;
        try {
            // Uses the User resolved above, so the expiry handler below can evict it without
            // another lookup.
            dayPlansInfo = Events.getDayPlans(user, objectId, objectType, days);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getDayPlans\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return dayPlansInfo;
    }

    /**
     * Called to get all BookingStructures
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return BookingStructure
     */
    @Override
    public BookingStructure getBookingStructures(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();
        BookingStructure structure;
        try {
            // DOMException is unchecked and is caught explicitly, so DOM errors also reach the
            // client as a ConnectionException.
            structure = Events.getBookingStructures(sessionId, getAuthCookie());
        } catch (DOMException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getBookingStructures\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return structure;
    }

    /**
     * Called to get both Booking and BookingStructures in one call
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param bookingId (for e.g. 1_1TIEFAYW1YF3X00X1415597364018X00012)
     * @param bookingLineId (for e.g. 1_1TIEFAYW1YF3X00X1415597364018X00018)
     * @param day (for e.g. 20140825)
     * @return BookingAndStructure
     */
    @Override
    public BookingAndStructure getBookingAndStructures(String sessionId, String bookingId, String bookingLineID, String day) throws ConnectionException {
        long now = System.currentTimeMillis();
        // The booking is fetched first, then the structures. A failure in either aborts the call
        // without a partial result, and each inner call evicts the session itself on expiry.
        Booking booking = getBooking(sessionId, bookingId, bookingLineID, day);
        BookingStructure bookingStructure = getBookingStructures(sessionId);

        if (debugExecTime) Log.debug("Service method \'getBookingAndStructures\' finished after " + (System.currentTimeMillis() - now) + " ms");
        BookingAndStructure result = new BookingAndStructure();
        result.setBooking(booking);
        result.setBookingStructure(bookingStructure);
        return result;
    }

    /**
     * Called to get booking Project
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param projectId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return BookingProject
     */
    @Override
    public BookingProject getBookingProject(String sessionId, String projectId) throws ConnectionException {
        long now = System.currentTimeMillis();
        BookingProject bookingProject;
        try {
            // The project id is forwarded to Events.getBookingProject; DOM errors are wrapped as
            // in getBookingStructures.
            bookingProject = Events.getBookingProject(sessionId, getAuthCookie(), projectId);
        } catch (DOMException e) {
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getBookingProject\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return bookingProject;
    }

    /**
     * Called to commit the booking
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param booking booking to commit
     * @return BookingCommitResponse
     */
    @Override
    public BookingCommitResponse commitBooking(String sessionId, Booking booking) throws ConnectionException {
        long now = System.currentTimeMillis();
        BookingCommitResponse bookingResponse = null;
        try {
            // The BookingCommitResponse from Events is returned to the client unchanged.
            bookingResponse = Events.commitBooking(sessionId, getAuthCookie(), booking);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'commitBooking\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return bookingResponse;
    }

    /**
     * Called to get the list of projects
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return List<Project>
     */

    @Override
    public List<Project> getProjectList(String sessionId) throws ConnectionException {

        long now = System.currentTimeMillis();
        List<Project> projectList = null;

        try {
            // Each call asks Projects.getProjectList; getProjectSuggest filters this same list.
            projectList = Projects.getProjectList(sessionId, getAuthCookie());

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getProjectList\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return projectList;
    }

    /**
     * Called to get the detail of a project
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param projectId (for e.g. 1_1TIEFAYW1YF3X00X1432774999548X00009)
     * @return ProjectDetails
     */
    @Override
    public ProjectDetails getProjectDetails(String sessionId, String projectId) throws ConnectionException {
        long now = System.currentTimeMillis();
        ProjectDetails projectDetails;
        try {
            // projectId is forwarded with the session id and the cookie, and the ProjectDetails
            // from the helper are returned.
            projectDetails = Projects.getProjectDetails(sessionId, getAuthCookie(), projectId);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getProjectDetails\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return projectDetails;
    }

    /**
     * Called to get objects of a user
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return String objects of a user (JSON)
     */
    @Override
    public String getObjects(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();
        String json = null;
        try {
            // Uses the raw pool lookup, without the cookie check. Login calls this right after
            // addUser, which is why the user is found there.
            User user = SessionsPool.getUserFromSessionId(sessionId);
            json = ObjectsParser.getObjects(user, true);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            // The expiry handler, by contrast, uses the cookie-checked lookup.
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (DOMException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getObjects\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return json;
    }

    /**
     * Filters the full project list by the query and truncates it to limit when limit is positive.
     */
    @Override
    public List<Project> getProjectSuggest(String sessionId, final String query, int limit) throws ConnectionException {
        long now = System.currentTimeMillis();
        // Loads the whole list through getProjectList, which also handles expiry, then filters it
        // in memory.
        List<Project> projectList = getProjectList(sessionId);
        final String lowerQuery = query.toLowerCase();
        Collection<Project> matchingList = Collections2.filter(projectList, new Predicate<Project>() {
            @Override
            public boolean apply(Project project) {
                // A project matches on its display string or on its project number, both
                // lowercased; a null number only rules out the second test. Example: the query
                // "42" matches a project numbered "P-0042".
                boolean match = project.getDisplayString().toLowerCase().contains(lowerQuery) ||
                        (project.getProjectNumber() != null && project.getProjectNumber().toLowerCase().contains(lowerQuery));

                return match;
            }
        });
        List<Project> result;
        result = new ArrayList<Project>(matchingList);
        // A positive limit keeps the first matches in list order, and zero or a negative limit
        // keeps all.
        if (limit > 0) {
            limit = Math.min(limit, result.size());
            result = new ArrayList<Project>(result.subList(0, limit));
        }
        if (debugExecTime) Log.debug("Service method \'getProjectSuggest\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }


    /**
     * Runs getContactList, including its permission check and its exceptions, and discards the
     * list.
     */
    @Override
    public void updateContactList(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();
        getContactList(sessionId);
        if (debugExecTime) Log.debug("Service method \'updateContactList\' finished after " + (System.currentTimeMillis() - now) + " ms");
    }

    /**
     * Called to get info if a booking is already reported (TimeReport exist)
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param bookingId (for e.g. 1_1TIEFAYW1YF3X00X1446539940867X00001)
     * @param bookingLineID (for e.g. 1_1TIEFAYW1YF3X00X1446539940867X00001)
     * @param day (for e.g. 20141119)
     *
     * @return Boolean (true= reported and false = not reported)
     */
    @Override
    public Boolean getBookingTimeReportStatus(String sessionId, String bookingId, String bookingLineID, String day) throws ConnectionException {
        long now = System.currentTimeMillis();
        Boolean isTimereported = false;

        try {
            // getSessionUser sits inside the try, but its ConnectionException is not one of the
            // caught types, so an unknown session still leaves as the expired-session error it
            // raised.
            User user = getSessionUser(sessionId);
            isTimereported = Events.getBookingTimeReportStatus(user, bookingId, bookingLineID, day);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                // The user from the try block is out of scope here, so it is looked up again, this
                // time through the cookie check.
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getBookingTimeReportStatus\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return isTimereported;

    }


    /**
     * Fetches one booking line for one day through Events, using the pooled User of the session.
     */
    @Override
    public Booking getBooking(String sessionId, String bookingId, String bookingLineID, String day) throws ConnectionException {
        long now = System.currentTimeMillis();
        Booking booking = null;
        try {
            // As in getBookingTimeReportStatus, an unknown session throws straight through the
            // catches.
            User user = getSessionUser(sessionId);
            booking = Events.getBooking(user, bookingId, bookingLineID, day);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getBooking\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return booking;
    }

    /**
     * This remote entry point takes the token from the request cookie. Login calls the
     * two-argument form directly with the User's token instead.
     */
    @Override
    public Favorites getFavorites(String sessionId) throws ConnectionException {
        return getFavorites(sessionId, getAuthCookie());
    }

    /**
     * Called to get favorites of a user
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     *
     * @return Favorites
     */
    public Favorites getFavorites(String sessionId, String authToken) throws ConnectionException {
        long now = System.currentTimeMillis();
        Favorites favorites = null;
        try {
            // authToken is forwarded unchanged, so it can come from either the request cookie or a
            // freshly logged-in User.
            favorites = UserFavorites.getFavorites(sessionId, authToken);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (ParseException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getFavorites\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return favorites;
    }

    /**
     * Called to set favorites
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     *
     * @return Boolean
     */
    @Override
    public Boolean setFavorites(String sessionId, Favorites favorites) throws ConnectionException {
        long now = System.currentTimeMillis();
        // Starts true and is replaced by the answer from UserFavorites.setFavorites.
        Boolean result = true;
        try {
            result = UserFavorites.setFavorites(sessionId, getAuthCookie(), favorites);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'setFavorites\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Called to add a favorite
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     *
     * @param favoriteGroup (for e.g. FavoriteType.PROJECTS)
     * @param objectId (e.g. 1_1TIEFAYW1YF3X00X1432774999548X00009)
     * @param objectType (for e.g. FWObjectType.User)
     *
     * @return Boolean
     */
    @Override
    public Boolean addFavorite(String sessionId, Favorites.FavoriteType favoriteGroup, String objectId, FWObjectTypeHelper.FWObjectType objectType) throws ConnectionException {
        long now = System.currentTimeMillis();
        Boolean result = true;
        try {
            // The group, the object id and the object type are forwarded as given, and the
            // helper's Boolean is returned.
            result = UserFavorites.addFavorite(sessionId, getAuthCookie(), favoriteGroup, objectId, objectType);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'addFavorite\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Called to remove a favorite
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     *
     * @param favoriteGroup (for e.g. FavoriteType.PROJECTS)
     * @param objectId (e.g. 1_1TIEFAYW1YF3X00X1432774999548X00009)
     * @param objectType (for e.g. FWObjectType.User)
     *
     * @return Boolean
     */
    @Override
    public Boolean removeFavorite(String sessionId, Favorites.FavoriteType favoriteGroup, String objectId, FWObjectTypeHelper.FWObjectType objectType) throws ConnectionException {
        long now = System.currentTimeMillis();
        Boolean result = true;
        try {
            // Delegates to UserFavorites.removeFavorites with the same four identifying values
            // that addFavorite sends.
            result = UserFavorites.removeFavorites(sessionId, getAuthCookie(), favoriteGroup, objectId, objectType);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'removeFavorite\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Used to change a user's password
     *
     * @param sessionId
     *
     * @param oldPassword current password
     * @param newPassword new password
     *
     * @return Boolean
     */
    @Override
    public boolean changePassword(String sessionId, String oldPassword,
                                  String newPassword) throws ConnectionException {
        long now = System.currentTimeMillis();
        boolean result = true;
        try {
            FWConnect connect = new FWConnect(getAuthCookie());
            // Nothing is removed from the pool here, even on expiry; the flag is only forwarded to
            // the client.
            result = connect.changePassword(sessionId, oldPassword, newPassword);
        } catch (XmlException e) {
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (Exception e) {
            // The catch-all wraps every other failure, including runtime exceptions, as a
            // ConnectionException carrying only the message.
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'removeFavorite\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Changes a password by username instead of by session, so it can run before any pooled
     * session exists.
     */
    @Override
    public boolean changeExpiredPassword(String username, String oldPassword, String newPassword) throws ConnectionException {
        long now = System.currentTimeMillis();
        boolean result = true;
        try {
            // The request cookie is still passed to the connection; for a caller without a session
            // it may be null.
            FWConnect connect = new FWConnect(getAuthCookie());
            result = connect.changeExpiredPassword(username, oldPassword, newPassword);
        } catch (XmlException e) {
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        } catch (Exception e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'changeExpiredPassword\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }


    /**
     * Called to get the holidays
     *
     * @return List<Holiday>
     */
    @Override
    public List<Holiday> getHolidays() {
        long now = System.currentTimeMillis();
        // No session, cookie or server call is involved; the list comes from HolidaysCache, and no
        // exception is declared.
        List<Holiday> holidays = HolidaysCache.getHolidaysList();
        if (debugExecTime) Log.debug("Service method \'getHolidays\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return holidays;
    }

    /**
     * Called to delete a commited booking
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param bookingLineId (for e.g. 1_1TIEFAYW1YF3X00X1446539940867X00001)
     * @param bookingId (for e.g. 1_1TIEFAYW1YF3X00X1446539940867X00001)
     *
     * @return Boolean
     */
    @Override
    public Boolean deleteBooking(String sessionId, String bookingId, String bookingLineId) throws ConnectionException {
        long now = System.currentTimeMillis();
        Boolean result = true;
        try {
            // Both the booking id and the booking line id are forwarded, and the helper's Boolean
            // is returned.
            result = Events.deleteBooking(sessionId, getAuthCookie(), bookingId, bookingLineId);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'deleteBooking\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }


    /**
     * Called to update the shift availability
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param eventId (for e.g. 1_1TIEFAYW1YF3X00X1446539940867X00001)
     * @param userIsAvailable (for e.g. True/False)
     * @return ShiftAvailability status of the required availability
     * @throws ConnectionException exception thrown when something went wrong with the connection to the server
     */
    @Override
    public ShiftAvailability updateShiftAvailability(String sessionId, String eventId, boolean userIsAvailable) throws ConnectionException {
        long now = System.currentTimeMillis();
        ShiftAvailability result = null;

        try {
            // The XmlException catch must come before the Exception catch, because Java rejects a
            // catch of a subclass placed after its superclass. Every other failure, including
            // runtime exceptions, becomes a plain ConnectionException.
            result = Events.updateShiftAvailability(sessionId, getAuthCookie(), eventId, userIsAvailable);
        } catch (XmlException exc) {
            if (exc.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(exc.getMessage(), exc.isExpiredSession());
        } catch (Exception exc) {
            throw new ConnectionException(exc.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'updateShiftAvailability\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Called to set the booking status
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param bookingId (for e.g. 1_1TIEFAYW1YF3X00X1454924766157X00060)
     * @param bookingLineId (for e.g. 1_1TIEFAYW1YF3X00X1454924766157X00065)
     * @param acceptStatus (True/False)
     *
     * @throws ConnectionException exception thrown when something went wrong with the connection to the server
     * @throws FWControlledError   exception thrown when something went wrong with the setting of the booking status
     */
    @Override
    public void setBookingAcceptStatus(String sessionId, String bookingId, String bookingLineId, boolean acceptStatus) throws ConnectionException, FWControlledError {
        long now = System.currentTimeMillis();
        try {
            // Returns nothing, so success is simply the absence of an exception. A
            // FWControlledError from Events passes through unwrapped.
            Events.setBookingAcceptStatus(sessionId, getAuthCookie(), bookingId, bookingLineId, acceptStatus);
        } catch (XmlException exc) {
            if (exc.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(exc.getMessage(), exc.isExpiredSession());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'setBookingAcceptStatus\' finished after " + (System.currentTimeMillis() - now) + " ms");
    }

    /**
     * Called to set the booking note
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param bookingId (for e.g. 1_1TIEFAYW1YF3X00X1454924766157X00060)
     * @param note (for e.g. Test Note)
     *
     * @throws ConnectionException exception returned when something went wrong with the connection to the server
     */
    @Override
    public void setBookingNote(String sessionId, String bookingId, String note) throws ConnectionException {
        long now = System.currentTimeMillis();
        try {
            // The note is forwarded unchanged. The catch-all below also wraps runtime exceptions.
            Events.setBookingNote(sessionId, getAuthCookie(), bookingId, note);
        } catch (XmlException exc) {
            if (exc.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(exc.getMessage(), exc.isExpiredSession());

        } catch (Exception exc) {
            throw new ConnectionException(exc.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'setBookingNote\' finished after " + (System.currentTimeMillis() - now) + " ms");
    }

    /**
     * Called to get PM Numbers
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return PMData
     */
    @Override
    public PMData getPmNumbers(String sessionId, Date date) throws ConnectionException {
        long now = System.currentTimeMillis();
        PMData result = null;

        try {
            // A new FWConnect carrying the request cookie is built for each call, and the Date is
            // forwarded as given.
            FWConnect connect = new FWConnect(getAuthCookie());
            result = connect.getPmNumbers(sessionId, date);
        } catch (XmlException exc) {
            if (exc.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(exc.getMessage(), exc.isExpiredSession());
        } catch (Exception exc) {
            throw new ConnectionException(exc.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'getPmNumbers\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return result;
    }

    /**
     * Called to create or edit a project
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param project (for e.g. com.elrelix.webclient.shared.ProjectDetails)
     *
     * @return String
     */
    @Override
    public String commitProject(String sessionId, ProjectDetails project) throws ConnectionException {
        long now = System.currentTimeMillis();
        String projectID = null;

        try {
            // The ProjectDetails go whole to Projects.commitProject, and the id string it returns
            // is passed back.
            projectID = Projects.commitProject(sessionId, getAuthCookie(), project);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'commitProject\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return projectID;
    }

    /**
     * Called to create or edit a contact (person or company).
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param contact (for e.g. com.elrelix.webclient.shared.contact.Contact)
     *
     * @return String
     */
    @Override
    public String commitContact(String sessionId, Contact contact) throws ConnectionException {
        long now = System.currentTimeMillis();
        String contactID = null;

        try {
            // The Contact goes whole to Contacts.commitContact, and the id string it returns is
            // passed back.
            contactID = Contacts.commitContact(sessionId, getAuthCookie(), contact);

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'commitContact\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return contactID;
    }

    /**
     * Called to set the declined note
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @param eventId (for e.g. 1_1TIEFAYW1YF3X00X1454924766157X00060)
     * @param bookingLineId (for e.g. 1_1TIEFAYW1YF3X00X1454924766157X00065)
     * @param note (for e.g. Test Note)
     *
     * @throws ConnectionException (Exception return when something went wrong with the connection to the server)
     */
    @Override
    public void setDeclinedNote(String sessionId, String eventId, String bookingLineId, String note) throws ConnectionException {
        long now = System.currentTimeMillis();
        try {
            // The event id, the booking line id and the note are forwarded as given; success is
            // the absence of an exception.
            Events.setDeclinedNote(sessionId, getAuthCookie(), eventId, bookingLineId, note);
        } catch (XmlException exc) {
            if (exc.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(exc.getMessage(), exc.isExpiredSession());

        } catch (Exception exc) {
            throw new ConnectionException(exc.getMessage());
        }
        if (debugExecTime) Log.debug("Service method \'setDeclinedNote\' finished after " + (System.currentTimeMillis() - now) + " ms");
    }

    /**
     * Called to get all the charts of the given user
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return List<FWChart>
     */
    @Override
    public List<FWChart> getChartList(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();
        List<FWChart> chartList = null;
        try {
            // Charts are fetched through FWCharts with the session id and the cookie, and expiry
            // is handled as in the other calls.
            chartList = FWCharts.getChartList(sessionId, getAuthCookie());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getChartList\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return chartList;
    }

    /**
     * Called to get all the dashboards of the given user
     *
     * @param sessionId (for e.g. 1_1TIEFAYW1YF3X00X1428588036464X55)
     * @return List<Dashboard>
     */
    @Override
    public List<Dashboard> getDashboardList(String sessionId) throws ConnectionException {
        long now = System.currentTimeMillis();
        List<Dashboard> dashboardList = null;
        try {
            // Dashboards are fetched through Dashboards with the session id and the cookie, and
            // expiry is handled as in the other calls.
            dashboardList = Dashboards.getDashboardList(sessionId, getAuthCookie());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (SAXException e) {
            throw new ConnectionException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ConnectionException(e.getMessage());
        } catch (XmlException e) {
            if (e.isExpiredSession()) {
                User user = getUserFromSessionId(sessionId);
                SessionsPool.removeUser(user);
            }
            throw new ConnectionException(e.getMessage(), e.isExpiredSession());
        }
        if (debugExecTime) Log.debug("Service method \'getDashboardList\' finished after " + (System.currentTimeMillis() - now) + " ms");
        return dashboardList;
    }

    /**
     * Writes onto the response of the current call, so it only has an effect while a request is
     * being served on this thread. Login is its only caller here.
     */
    private void setAuthCookie(String authToken) {
        SessionHelper.setAuthCookie(getThreadLocalResponse(), authToken);
    }

    /**
     * Called only from logout, and only for COOKIE-mode users after the server has confirmed the
     * logout.
     */
    private void clearAuthCookie() {
        SessionHelper.clearAuthCookie(getThreadLocalResponse());
    }

    /**
     * Reads the token from the request of the current call. Most session-based methods pass it on,
     * and getUserFromSession treats null as no cookie.
     */
    private String getAuthCookie() {
        return  SessionHelper.getAuthCookie(getThreadLocalRequest());
    }

}
