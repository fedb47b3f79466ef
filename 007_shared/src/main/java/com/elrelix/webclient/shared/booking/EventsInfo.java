package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object that holds events grouped by event ID, together with day notes
 * and the days that have a callsheet
 */
public class EventsInfo implements IsSerializable {

    /**
     * Keyed by event ID, so several EventObjects that share an ID, such as the lines of one
     * booking, end up in one list in the order they were added.
     */
    private Map<String, List<EventObject>> eventsListMap;
    private List<DayNote> dayNotes;
    /**
     * Null until setEventsObjectProperties is called, because the constructor does not create it.
     */
    private EventsObjectProperties eventObjProperties;
    private ArrayList<String> daysWithCallsheet;

    public EventsInfo() {
        eventsListMap = new HashMap<String, List<EventObject>>();
        dayNotes = new ArrayList<DayNote>();
        daysWithCallsheet = new ArrayList<String>();
    }

    /**
     * Appends to the existing list for this ID or starts a new one. The put makes sure a newly
     * created list gets stored.
     */
    public void addEvent(EventObject event) {
        List<EventObject> eventsList;

        String eventID = event.getEventID();

        if (eventsListMap.containsKey(eventID)) {
            eventsList = eventsListMap.get(eventID);

        } else {
            eventsList = new ArrayList<EventObject>();
        }

        eventsList.add(event);
        eventsListMap.put(eventID, eventsList);
    }

    public Map<String, List<EventObject>> getEventsMap() {
        return eventsListMap;
    }

    public List<DayNote> getDayNotes() {
        return dayNotes;
    }

    public void addDayNote(String day, String note) {
        dayNotes.add(new DayNote(day, note));
    }
    
    /**
     * Duplicates are not filtered out, so adding the same day twice lists it twice.
     */
    public void addCallsheetDay(String day) {
        daysWithCallsheet.add(day);
    }
    
    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<String> getDaysWithCallsheet() {
        return daysWithCallsheet;
    }

    /**
     * Set actions-right properties for this event object
     * 
     * @param eventObjProperties
     */
    public void setEventsObjectProperties(EventsObjectProperties eventObjProperties) {
        this.eventObjProperties = eventObjProperties;
    }

    /**
     * Get actions-right properties of this event object
     * 
     * @return the eventObjProperties
     */
    public EventsObjectProperties getEventsObjectProperties() {
        return eventObjProperties;
    }
}
