package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users logged in through this web client, kept in memory and keyed by their FW session id.
 * One FW user (usersObjectID) may hold several sessions at once.
 */
public final class SessionsPool {

	private static final Map<String, User> users = new ConcurrentHashMap<String, User>();

	private SessionsPool() {
	}

	/**
	 * Adds the user under its session id; a user with the same session id is replaced.
	 */
	public static void addUser(User user) {
		if (user == null || user.getSessionID() == null) {
			return;
		}
		users.put(user.getSessionID(), user);
	}

	/**
	 * Removes the session of the given user; null or an unknown user is ignored.
	 */
	public static void removeUser(User user) {
		if (user == null || user.getSessionID() == null) {
			return;
		}
		users.remove(user.getSessionID());
	}

	/**
	 * Stores the changed user (favorites, object pool) under its session id, but only while that
	 * session is still in the pool, so a late update cannot bring back a removed session.
	 */
	public static void updateUser(User user) {
		if (user == null || user.getSessionID() == null) {
			return;
		}
		users.replace(user.getSessionID(), user);
	}

	/**
	 * The user of the session, or null if the session is not in the pool.
	 */
	public static User getUserFromSessionId(String sessionId) {
		if (sessionId == null) {
			return null;
		}
		return users.get(sessionId);
	}

	/**
	 * The user whose auth token (sent in the auth cookie) matches, or null.
	 */
	public static User getUserFromAuthToken(String authToken) {
		if (authToken == null || authToken.isEmpty()) {
			return null;
		}
		for (User user : users.values()) {
			if (authToken.equals(user.getAuthToken())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * All sessions of the FW user, as a copy that callers may walk while removing sessions.
	 */
	public static List<User> getUsersFromUserId(String userId) {
		List<User> result = new ArrayList<User>();
		if (userId == null) {
			return result;
		}
		for (User user : users.values()) {
			if (userId.equals(user.getUsersObjectID())) {
				result.add(user);
			}
		}
		return result;
	}

	/**
	 * True when the FW user holds at least one session in the pool.
	 */
	public static boolean isUserConnected(String userId) {
		return !getUsersFromUserId(userId).isEmpty();
	}
}
