/*
 * Turns a profile element into a Profile: its timeStamp child becomes the profile's date, and each
 * ProfileProperty descendant is converted by getProperty and appended, in document order, to the
 * list returned by getProperties().
 */
package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.user.Profile;
import com.elrelix.webclient.shared.user.ProfileProperty;

import java.text.ParseException;
import java.util.List;

import org.joda.time.DateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ProfileParser {

	private ProfileParser() {}

	public static Profile parseNode(Node node) throws ParseException {
		Element element = (Element)node;

		Profile profile = new Profile();
		
		DateTime timeStamp = FWTypesHelper.getDateTime(XMLHelper.getNodeValue(element, "timeStamp"));
		
		profile.setTimeStamp(timeStamp.toDate());
		// Properties are added to this list and are not set back on the profile afterwards.
		List<ProfileProperty> propertiesList = profile.getProperties();

    	NodeList propertiesNodes = element.getElementsByTagName("ProfileProperty");
    	int length = propertiesNodes.getLength();
    	for(int j=0;j<length;j++) {
    		ProfileProperty property = getProperty((Element)propertiesNodes.item(j));
    		propertiesList.add(property);
    	}
		
		return profile;
	}
	
	public static ProfileProperty getProperty(Element node) throws ParseException {
    	String key = XMLHelper.getNodeValue(node, "key");
    	String value = XMLHelper.getNodeValue(node, "value");
    	// An empty string is passed as the fallback for na.
    	String na = XMLHelper.getNodeValue(node, "na", "");
    	
    	ProfileProperty property = new ProfileProperty();
    	property.setKey(key);
    	property.setValue(value);
    	property.setNa(na);
    	
    	return property;
	}
}
