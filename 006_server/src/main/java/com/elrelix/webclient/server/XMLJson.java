package com.elrelix.webclient.server;

import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;

/**
 * Converts FW API messages between XML and JSON. Each element becomes a member named after it,
 * repeated elements become an array, attributes become members of their element and element text
 * stays a string (so "007" is not turned into 7). A null message stays null.
 */
public final class XMLJson {

	private static final XMLParserConfiguration CONFIG = new XMLParserConfiguration().withKeepStrings(true);

	private XMLJson() {
	}

	public static String xml2Json(String xml) {
		if (xml == null) {
			return null;
		}
		return XML.toJSONObject(xml, CONFIG).toString();
	}

	public static String json2Xml(String json) {
		if (json == null) {
			return null;
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + XML.toString(new JSONObject(json), null, CONFIG);
	}
}
