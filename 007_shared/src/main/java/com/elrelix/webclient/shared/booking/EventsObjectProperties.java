package com.elrelix.webclient.shared.booking;

import com.elrelix.webclient.shared.user.ProfileProperty;
import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Holds the action rights that go with an EventsInfo result. Every right starts denied: the flag
 * is false and each create right is NO until it is set explicitly, so a property that is never set
 * stays closed.
 */
public class EventsObjectProperties implements IsSerializable {

    private boolean canBeAddedToTimereport = false;

    private ProfileProperty.TypeDef createTasks = ProfileProperty.TypeDef.NO;
    private ProfileProperty.TypeDef createBookings = ProfileProperty.TypeDef.NO;
    private ProfileProperty.TypeDef createPersonnel = ProfileProperty.TypeDef.NO;
    private ProfileProperty.TypeDef createMaintenance = ProfileProperty.TypeDef.NO;
    private ProfileProperty.TypeDef createRequests = ProfileProperty.TypeDef.NO;

    /**
     * Create properties for the Events Data Object
     */
    public EventsObjectProperties() {

    }

    /**
     * @return the canBeAddedToTimereport
     */
    public boolean isCanBeAddedToTimereport() {
        return canBeAddedToTimereport;
    }

    /**
     * @param canBeAddedToTimereport
     *            the canBeAddedToTimereport to set
     */
    public void setCanBeAddedToTimereport(boolean canBeAddedToTimereport) {
        this.canBeAddedToTimereport = canBeAddedToTimereport;
    }

    /**
     * @return the createTasks
     */
    public ProfileProperty.TypeDef getCreateTasks() {
        return createTasks;
    }

    /**
     * @param createTasks
     *            the createTasks to set
     */
    public void setCreateTasks(ProfileProperty.TypeDef createTasks) {
        this.createTasks = createTasks;
    }

    /**
     * @return the createBookings
     */
    public ProfileProperty.TypeDef getCreateBookings() {
        return createBookings;
    }

    /**
     * @param createBookings
     *            the createBookings to set
     */
    public void setCreateBookings(ProfileProperty.TypeDef createBookings) {
        this.createBookings = createBookings;
    }

    /**
     * @return the createPersonnel
     */
    public ProfileProperty.TypeDef getCreatePersonnel() {
        return createPersonnel;
    }

    /**
     * @param createPersonnel
     *            the createPersonnel to set
     */
    public void setCreatePersonnel(ProfileProperty.TypeDef createPersonnel) {
        this.createPersonnel = createPersonnel;
    }

    /**
     * @return the createMaintenance
     */
    public ProfileProperty.TypeDef getCreateMaintenance() {
        return createMaintenance;
    }

    /**
     * @param createMaintenance
     *            the createMaintenance to set
     */
    public void setCreateMaintenance(ProfileProperty.TypeDef createMaintenance) {
        this.createMaintenance = createMaintenance;
    }

    /**
     * @return the createRequests
     */
    public ProfileProperty.TypeDef getCreateRequests() {
        return createRequests;
    }

    /**
     * @param createRequests
     *            the createRequests to set
     */
    public void setCreateRequests(ProfileProperty.TypeDef createRequests) {
        this.createRequests = createRequests;
    }
}
