/*
 * Collects what one booking view needs: its event sheets, its events grouped by object ID, and its
 * day notes. The constructor creates all three containers, so addEvent and addDayNote work without
 * any setter being called first. The setters replace a whole collection.
 */
package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object that holds the event sheets of a booking view, their events
 * grouped by object ID, and the day notes
 */
public class EventSheetsInfo implements IsSerializable {

    private List<EventSheetObject> eventSheets;

    private Map<String, List<EventObject>> eventsMap;

    private List<DayNote> dayNotes;

    public EventSheetsInfo() {
        eventSheets = new ArrayList<EventSheetObject>();
        eventsMap = new HashMap<String, List<EventObject>>();
        dayNotes = new ArrayList<DayNote>();
    }

    public List<EventSheetObject> getEventSheets() {
        return eventSheets;
    }

    public void setEventSheets(List<EventSheetObject> eventSheets) {
        this.eventSheets = eventSheets;
    }

    public Map<String, List<EventObject>> getEventsMap() {
        return eventsMap;
    }

    public void setEventsMap(Map<String, List<EventObject>> eventsMap) {
        this.eventsMap = eventsMap;
    }

    /**
     * getEvents returns the stored list when the ID is known, and otherwise a new list that is not
     * yet in the map. The put is what stores that new list, so it registers the first event for a
     * new object ID. For a known ID it puts back the same list.
     */
    public void addEvent(EventObject event) {
        List<EventObject> events = getEvents(event.getObjectID());
        events.add(event);
        eventsMap.put(event.getObjectID(), events);
    }

    /**
     * For an unknown ID this returns a fresh empty list that is never stored, so anything added to
     * it is lost; only addEvent puts events into the map. For a known ID it returns the stored
     * list itself, not a copy.
     */
    public List<EventObject> getEvents(String objectID) {
        if (eventsMap.containsKey(objectID) == false) {
            return new ArrayList<EventObject>();
        }
        return eventsMap.get(objectID);
    }

    public List<DayNote> getDayNotes() {
        return dayNotes;
    }

    public void setDayNotes(List<DayNote> dayNotes) {
        this.dayNotes = dayNotes;
    }

    public void addDayNote(String day, String note) {
        dayNotes.add(new DayNote(day, note));
    }

    /**
     * Returns the first note whose day equals the argument, or null if none matches. addDayNote
     * does not reject duplicates, so a later note for the same day is never returned here.
     */
    public DayNote getDayNoteForDay(String day) {
        if (dayNotes.isEmpty()) {
            return null;
        }

        for (DayNote dn : dayNotes) {
            if (dn.getDay().equals(day)) {
                return dn;
            }
        }

        return null;
    }

}
