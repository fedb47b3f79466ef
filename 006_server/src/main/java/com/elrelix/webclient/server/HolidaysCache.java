/*
 * Holds the holiday list and the server timestamp that came with it. parseNode reads the
 * timestamp, builds a Holiday for each Holiday element and then replaces the list, and the getters
 * hand out whatever the last parse stored.
 */
package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.Holiday;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class HolidaysCache {
    private HolidaysCache() {}

    private static DateTime cacheTimeStamp = null;

    private static List<Holiday> holidaysList = new ArrayList<Holiday>();

    public static DateTime getCacheTimeStamp() {
        return cacheTimeStamp;
    }

    public static List<Holiday> getHolidaysList() {
        return holidaysList;
    }

    public static void parseNode(Node node) throws ParseException {
        Element element = (Element)node;
        // The timeStamp text must match "yyyy-MM-dd HH:mm:ss", or ParseException is thrown before
        // any holiday is read.
        cacheTimeStamp = FWTypesHelper.getDateTime(XMLHelper.getNodeValue(element, "timeStamp"));

        List<Holiday> newHolidays = new ArrayList<Holiday>();
        NodeList holidays = element.getElementsByTagName("Holiday");
        for (int j = 0, length = holidays.getLength(); j < length; ++j) {
            Holiday holiday = getHoliday((Element)holidays.item(j));
            newHolidays.add(holiday);
        }
        // The new list is built first and then assigned in one step, so the getter returns either
        // the old list or the complete new one, never a half-built list.
        holidaysList = newHolidays;
    }

    public static Holiday getHoliday(Element node) throws ParseException {
        String name = XMLHelper.getNodeValue(node, "name");
        // "0" is passed as the fallback value, which getBoolean turns into false when the flag is
        // absent.
        boolean isHalfDay = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "isHalfDay", "0"));
        // The day is kept as the raw text from the server and is not parsed.
        String day = XMLHelper.getNodeValue(node, "day");

        Holiday holiday = new Holiday();
        holiday.setHalfDay(isHalfDay);
        holiday.setName(name);
        holiday.setDay(day);
        return holiday;
    }
}
