/*
 * Fetches, replaces, adds and removes a user's favorites by posting hand-built XML request bodies
 * through FWConnect and reading the XML replies. Each public method puts the escaped session ID
 * into the body, posts it, parses the reply with FWConnect.createDoc and scans every element for
 * isError, isExpiredSession and error. When an error flag comes with a message, an XmlException is
 * thrown. getFavorites also sends the timestamp of the session user's cached Favorites and, when
 * the reply says the cache is stale, stores the fresh lists back through SessionsPool.
 * setFavorites looks up each object's type in the user's ObjectsPool.
 */
package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.exceptions.ConnectionException;
import com.elrelix.webclient.shared.exceptions.XmlException;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.objectsandstructures.ObjectsPool;
import com.elrelix.webclient.shared.user.Favorites;
import com.elrelix.webclient.shared.user.User;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static request methods; the private constructor keeps it from being instantiated.
 */
public final class UserFavorites {

	private UserFavorites() {
	}

	/**
	 * Turns a value into text that can sit inside an XML element or attribute; for example "a<b&c"
	 * becomes "a&lt;b&amp;c".
	 */
	private static String escapeXml(String value) {
		// String.valueOf turns a null value into the text "null" instead of throwing.
		final String text = String.valueOf(value);
		// The starting capacity equals the input length; the builder grows when an entity replaces
		// a single character.
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Sends GetFavorites with the cached timestamp and returns the session user's Favorites
	 * object, refilled only when the server reports the cache as out of date.
	 */
	public static Favorites getFavorites(String sessionId, String authToken)
			throws IOException, SAXException, ParserConfigurationException,
			XmlException, ParseException, ConnectionException {
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;
		boolean cacheIsUpdated = false;

		// The Favorites object taken from the pooled user is the one that is updated and returned,
		// so callers receive the cached instance.
		final User user = SessionsPool.getUserFromSessionId(sessionId);
		final Favorites favorites = user.getFavorites();
		Date cacheTimeStamp = favorites.getCacheTimeStamp();
		// With no cached timestamp, the literal text null is sent in cacheTimeStamp; otherwise the
		// date is formatted with the FWTypesHelper timestamp formatter.
		String timeStamp = "null";
		if (cacheTimeStamp != null) {
			timeStamp = FWTypesHelper.getTimeStampFormatter().format(
					cacheTimeStamp);
		}

		FWConnect connect = new FWConnect(authToken);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Body><Request>";
		xml += "GetFavorites</Request><sessionID>" + escapeXml(sessionId)
				+ "</sessionID><cacheTimeStamp>" + timeStamp
				+ "</cacheTimeStamp></Body>";
		String xmlText = connect.post(xml);

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		final List<String> forViewingEvents = new ArrayList<String>();
		final List<String> forAddingToEvents = new ArrayList<String>();
		final List<String> forAddingToExtras = new ArrayList<String>();
		// Defaults to the current time, so a reply without a timeStamp element stamps the cache
		// with the moment of parsing.
		DateTime cacheNewTimeStamp = new DateTime();

		// The "*" pattern returns every element in document order, nested ones included, so a flag
		// that appears twice takes its last value.
		NodeList nodes = doc.getElementsByTagName("*");
		int length = nodes.getLength();
		for (int i = 0; i < length; i++) {
			Node node = nodes.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Each value is read from the element's first child; an empty element has no
				// child, so getFirstChild returns null and the call throws a NullPointerException.
				if (node.getNodeName() == "isError") {
					isError = FWTypesHelper
							.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "isExpiredSession") {
					isExpiredSession = FWTypesHelper.getBoolean(node
							.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "error") {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName() == "timeStamp") {
					cacheNewTimeStamp = FWTypesHelper.getDateTime(node
							.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "cacheIsUpToDate") {
					cacheIsUpdated = FWTypesHelper.getBoolean(node
							.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "FavoritesForViewingEvents") {
					final Element element = (Element) node;
					// Searching from the group element finds ObjectID descendants at any depth,
					// keeping their order and any duplicates.
					NodeList favoritesNodes = element
							.getElementsByTagName("ObjectID");
					int favoritesLength = favoritesNodes.getLength();
					for (int j = 0; j < favoritesLength; j++) {
						forViewingEvents.add(favoritesNodes.item(j)
								.getFirstChild().getNodeValue());
					}
				} else if (node.getNodeName() == "FavoritesForAddingToEvents") {
					final Element element = (Element) node;
					NodeList favoritesNodes = element
							.getElementsByTagName("ObjectID");
					int favoritesLength = favoritesNodes.getLength();
					for (int j = 0; j < favoritesLength; j++) {
						forAddingToEvents.add(favoritesNodes.item(j)
								.getFirstChild().getNodeValue());
					}
				} else if (node.getNodeName() == "FavoritesForAddingToExtras") {
					final Element element = (Element) node;
					NodeList favoritesNodes = element
							.getElementsByTagName("ObjectID");
					int favoritesLength = favoritesNodes.getLength();
					for (int j = 0; j < favoritesLength; j++) {
						forAddingToExtras.add(favoritesNodes.item(j)
								.getFirstChild().getNodeValue());
					}
				}
			}// if (node.getNodeType() == Node.ELEMENT_NODE)
		}// for (int i = 0; i < length; i++)
		reader.close();

		// Throws only when the flag and a message are both present; an error flag without a
		// message falls through.
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}

		// else if cache is outdated
		if (!cacheIsUpdated && !isError) {
			cacheTimeStamp = cacheNewTimeStamp.toDate();
			favorites.setCacheTimeStamp(cacheTimeStamp);

			favorites.setForAddingToEvents(forAddingToEvents);
			favorites.setForAddingToExtras(forAddingToExtras);
			favorites.setForViewingEvents(forViewingEvents);
			// The user is written back to SessionsPool so the pool holds the refreshed favorites
			// and timestamp.
			user.setFavorites(favorites);
			SessionsPool.updateUser(user);
		}
		return favorites;
	}

	/**
	 * Sends all three groups in full and returns true unless the reply carries an error flag
	 * without a message.
	 */
	public static boolean setFavorites(String sessionId, String authToken,
			final Favorites favorites) throws IOException, SAXException,
			ParserConfigurationException, XmlException, ConnectionException {
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(authToken);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Body><Request>";
		xml += "SetFavorites</Request><sessionID>" + escapeXml(sessionId)
				+ "</sessionID>";

		final User user = SessionsPool.getUserFromSessionId(sessionId);
		final ObjectsPool objects = user.getObjects();

		// Group membership is carried only by position: each groupName element is followed by its
		// Favorite siblings. For example, one viewing favorite "a" gives
		// <groupName>FavoritesForViewingEvents</groupName><Favorite><objectID>a</objectID><objectType>…</objectType></Favorite>.
		final StringBuffer groups = new StringBuffer();

		groups.append("<groupName>FavoritesForViewingEvents</groupName>");
		for (String objectID : favorites.getForViewingEvents()) {
			groups.append("<Favorite>");

			groups.append("<objectID>" + escapeXml(objectID) + "</objectID>");
			// The type comes from the session user's ObjectsPool, so each ID is resolved against
			// the objects known for this session.
			groups.append("<objectType>" + objects.getObjectType(objectID)
					+ "</objectType>");

			groups.append("</Favorite>");
		}

		groups.append("<groupName>FavoritesForAddingToEvents</groupName>");
		for (String objectID : favorites.getForAddingToEvents()) {
			groups.append("<Favorite>");

			groups.append("<objectID>" + escapeXml(objectID) + "</objectID>");
			groups.append("<objectType>" + objects.getObjectType(objectID)
					+ "</objectType>");

			groups.append("</Favorite>");
		}

		groups.append("<groupName>FavoritesForAddingToExtras</groupName>");
		for (String objectID : favorites.getForAddingToExtras()) {
			groups.append("<Favorite>");

			groups.append("<objectID>" + escapeXml(objectID) + "</objectID>");
			groups.append("<objectType>" + objects.getObjectType(objectID)
					+ "</objectType>");

			groups.append("</Favorite>");
		}

		// The groups are appended after the session ID, in the fixed order viewing events, adding
		// to events, adding to extras.
		xml += groups.toString();
		xml += "</Body>";

		String xmlText = connect.post(xml);

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		NodeList nodes = doc.getElementsByTagName("*");
		int length = nodes.getLength();
		for (int i = 0; i < length; i++) {
			Node node = nodes.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName() == "isError") {
					isError = FWTypesHelper
							.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "isExpiredSession") {
					isExpiredSession = FWTypesHelper.getBoolean(node
							.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "error") {
					errorMsg = node.getFirstChild().getNodeValue();
				}
			}// if (node.getNodeType() == Node.ELEMENT_NODE)
		}// for (int i = 0; i < length; i++)
		reader.close();

		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}

		// An error flag with a message has already thrown, so false means only that the flag came
		// without a message.
		return !isError;
	}

	/**
	 * Sends AddFavorite for one object, naming its group and type through the parseType helpers.
	 * It leaves the cached Favorites in SessionsPool unchanged.
	 */
	public static Boolean addFavorite(String sessionId, String authToken,
			Favorites.FavoriteType favoriteGroup, String objectId,
			FWObjectTypeHelper.FWObjectType objectType) throws IOException,
			SAXException, ParserConfigurationException, XmlException {
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(authToken);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Body><Request>";
		xml += "AddFavorite</Request><sessionID>" + escapeXml(sessionId)
				+ "</sessionID>";
		xml += "<objectID>" + escapeXml(objectId) + "</objectID>";
		// The group and type enums are turned into request text by Favorites.parseType and
		// FWObjectTypeHelper.parseType.
		xml += "<groupName>" + Favorites.parseType(favoriteGroup)
				+ "</groupName>";
		xml += "<objectType>" + FWObjectTypeHelper.parseType(objectType)
				+ "</objectType>";
		xml += "</Body>";
		String xmlText = connect.post(xml);

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		NodeList nodes = doc.getElementsByTagName("*");
		int length = nodes.getLength();
		for (int i = 0; i < length; i++) {
			Node node = nodes.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName() == "isError") {
					isError = FWTypesHelper
							.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "isExpiredSession") {
					isExpiredSession = FWTypesHelper.getBoolean(node
							.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "error") {
					errorMsg = node.getFirstChild().getNodeValue();
				}
			}// if (node.getNodeType() == Node.ELEMENT_NODE)
		}// for (int i = 0; i < length; i++)
		reader.close();

		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}

		// Boxed for callers; true on success, false when the error flag arrives without a message.
		return !isError;
	}

	/**
	 * Sends RemoveFavorite for one object with the same body layout as addFavorite, and likewise
	 * leaves the cached Favorites in SessionsPool unchanged.
	 */
	public static Boolean removeFavorites(String sessionId, String authToken,
			Favorites.FavoriteType favoriteGroup, String objectId,
			FWObjectTypeHelper.FWObjectType objectType) throws SAXException,
			IOException, ParserConfigurationException, XmlException {
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(authToken);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Body><Request>";
		xml += "RemoveFavorite</Request><sessionID>" + escapeXml(sessionId)
				+ "</sessionID>";
		xml += "<objectID>" + escapeXml(objectId) + "</objectID>";
		xml += "<groupName>" + Favorites.parseType(favoriteGroup)
				+ "</groupName>";
		xml += "<objectType>" + FWObjectTypeHelper.parseType(objectType)
				+ "</objectType>";
		xml += "</Body>";
		String xmlText = connect.post(xml);

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		NodeList nodes = doc.getElementsByTagName("*");
		int length = nodes.getLength();
		for (int i = 0; i < length; i++) {
			Node node = nodes.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName() == "isError") {
					isError = FWTypesHelper
							.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "isExpiredSession") {
					isExpiredSession = FWTypesHelper.getBoolean(node
							.getFirstChild().getNodeValue());
				} else if (node.getNodeName() == "error") {
					errorMsg = node.getFirstChild().getNodeValue();
				}
			}// if (node.getNodeType() == Node.ELEMENT_NODE)
		}// for (int i = 0; i < length; i++)
		// Uses the same rule as the other methods: both the flag and a message are needed to
		// throw, and isExpiredSession is passed along so callers can tell a lapsed session from
		// other errors.
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}

		// Returns true when the reply had no error flag.
		return !isError;
	}
}
