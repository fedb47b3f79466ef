/*
 * Models one object with its type, identity, activities, object classes and per-kind create
 * rights, implementing IFWObject. The five TypeDef rights drive canCreateSomething and canDelete,
 * which maps booking kinds onto those rights. getDisplayString and getReplacementString give a
 * label and the ID, and wrap converts any IFWObject into this concrete class.
 */
package com.elrelix.webclient.shared.objectsandstructures;

import com.elrelix.webclient.shared.autobean.IActivity;
import com.elrelix.webclient.shared.autobean.IFWObject;
import com.elrelix.webclient.shared.booking.BookingType;
import com.elrelix.webclient.shared.user.ProfileProperty.TypeDef;

import java.util.ArrayList;
import java.util.List;

public class FWObject implements IFWObject {

    /**
     * Has no default and stays null until set; getDisplayString checks for null before comparing
     * it.
     */
    private FWObjectTypeHelper.FWObjectType type;
    private String id = "";
    private String name = "";
    private List<String> objectClassIDs = new ArrayList<String>();
    /**
     * Holds the IActivity interface type, so wrap can pass through whatever implementation the
     * source uses.
     */
    private List<IActivity> activities = new ArrayList<IActivity>();
    private String remindNote = "";
    /**
     * Defaults to one unit per hour; any other value must be set explicitly or copied in by wrap.
     */
    private double unitsPerHour = 1.0D;
    private boolean canView = false;
    private boolean canBeAddedToTimereport = false;
    private List<String> selectiveActivityInheritanceIds = new ArrayList<String>();
    /**
     * Every create right starts at NO, so a new object can create and delete nothing until rights
     * are assigned.
     */
    private TypeDef createTasks = TypeDef.NO;
    private TypeDef createBookings = TypeDef.NO;
    private TypeDef createPersonnel = TypeDef.NO;
    private TypeDef createMaintenance = TypeDef.NO;
    private TypeDef createRequests = TypeDef.NO;

    @Override
    public void setType( FWObjectTypeHelper.FWObjectType objType ) {

        type = objType;
    }

    @Override
    public FWObjectTypeHelper.FWObjectType getType() {

        return type;
    }

    @Override
    public void setId( String objId ) {

        id = objId;
    }

    @Override
    public String getId() {

        return id;
    }

    @Override
    public void setName( String objName ) {

        name = objName;
    }

    @Override
    public String getName() {

        return name;
    }

    @Override
    public void setObjectClassIDs( List<String> objectClassIDs ) {

        this.objectClassIDs = objectClassIDs;
    }

    @Override
    public List<String> getObjectClassIDs() {

        return objectClassIDs;
    }

    @Override
    public void setRemindNote( String note ) {

        remindNote = note;
    }

    @Override
    public String getRemindNote() {

        return remindNote;
    }

    @Override
    public void setUnitsPerHour( double unitsHour ) {

        unitsPerHour = unitsHour;
    }

    @Override
    public double getUnitsPerHour() {

        return unitsPerHour;
    }

    @Override
    public void setActivities( List<IActivity> activityList ) {

        activities = activityList;
    }

    @Override
    public List<IActivity> getActivities() {

        return activities;
    }

    @Override
    public boolean isCanView() {

        return canView;
    }

    @Override
    public void setCanView( boolean canView ) {

        this.canView = canView;
    }

    @Override
    public boolean isCanBeAddedToTimereport() {

        return canBeAddedToTimereport;
    }

    @Override
    public void setCanBeAddedToTimereport( boolean canBeAddedToTimereport ) {

        this.canBeAddedToTimereport = canBeAddedToTimereport;
    }

    @Override
    public TypeDef getCreateTasks() {

        return createTasks;
    }

    @Override
    public void setCreateTasks( TypeDef createTasks ) {

        this.createTasks = createTasks;
    }

    @Override
    public TypeDef getCreateBookings() {

        return createBookings;
    }

    @Override
    public void setCreateBookings( TypeDef createBookings ) {

        this.createBookings = createBookings;
    }

    @Override
    public TypeDef getCreatePersonnel() {

        return createPersonnel;
    }

    @Override
    public void setCreatePersonnel( TypeDef createPersonnel ) {

        this.createPersonnel = createPersonnel;
    }

    @Override
    public TypeDef getCreateMaintenance() {

        return createMaintenance;
    }

    @Override
    public void setCreateMaintenance( TypeDef createMaintenance ) {

        this.createMaintenance = createMaintenance;
    }

    @Override
    public TypeDef getCreateRequests() {

        return createRequests;
    }

    @Override
    public void setCreateRequests( TypeDef createRequests ) {

        this.createRequests = createRequests;
    }

    /**
     * True when any create right (tasks, bookings, requests, personnel or maintenance) is other
     * than NO.
     */
    public boolean canCreateSomething() {

        boolean result = false;

        // A single right other than NO is enough; for example createRequests alone at
        // ONLYASREQUEST makes the result true.
        if( createTasks != TypeDef.NO ||
                createBookings != TypeDef.NO ||
                createRequests != TypeDef.NO ||
                createPersonnel != TypeDef.NO ||
                createMaintenance != TypeDef.NO ) {
            result = true;
        }

        return result;
    }

    /**
     * Maps a booking kind to its create right: tasks, projects and personnel may be deleted when
     * that right is YES or ONLYASREQUEST, while requests and maintenance need YES. For example,
     * createRequests set to ONLYASREQUEST makes REQUEST return false. Booking kinds with no case
     * fall through to false, and a null bookingType throws NullPointerException from the switch.
     */
    public boolean canDelete( BookingType bookingType ) {

        boolean result = false;

        switch( bookingType ) {
            case TASK:
                result = getCreateTasks() == TypeDef.YES || getCreateTasks() == TypeDef.ONLYASREQUEST;
                break;
            case PROJECT:
                result = getCreateBookings() == TypeDef.YES || getCreateBookings() == TypeDef.ONLYASREQUEST;
                break;
            case PERSONNEL:
                result = getCreatePersonnel() == TypeDef.YES || getCreatePersonnel() == TypeDef.ONLYASREQUEST;
                break;
            case REQUEST:
                result = getCreateRequests() == TypeDef.YES;
                break;
            case MAINTENANCE:
                result = getCreateMaintenance() == TypeDef.YES;
                break;
            default:
                break;
        }

        return result;
    }

    public String getDisplayString() {

        String result = name;

        // Only day-plan objects get a suffix, so a DAYPLAN named "Room 3" shows as "Room 3
        // (day-plan)" while every other type shows just its name.
        if( type != null && type == FWObjectTypeHelper.FWObjectType.DAYPLAN ) {
            result += " (day-plan)";
        }

        return result;
    }

    /**
     * Returns the ID as the counterpart to the label from getDisplayString.
     */
    public String getReplacementString() {

        return id;
    }

    /**
     * Copies an IFWObject into this concrete type; null stays null. Lists are shared with the
     * source, not copied, including the selective activity inheritance ids.
     */
    public static FWObject wrap( IFWObject source ) {

        if( source == null ) {
            return null;
        }

        FWObject obj = new FWObject();
        obj.setType( source.getType() );
        obj.setId( source.getId() );
        obj.setName( source.getName() );

        // An object class counts as belonging to itself: an OBJECTCLASS with ID "42" gets the list
        // ["42"] no matter what the source holds, while other types take the source's list as is.
        if( obj.getType() == FWObjectTypeHelper.FWObjectType.OBJECTCLASS ) {
            ArrayList<String> ids = new ArrayList<String>();
            ids.add( obj.getId() );
            obj.setObjectClassIDs( ids );
        } else {
            obj.setObjectClassIDs( source.getObjectClassIDs() );
        }

        // Activities come over as the same list reference, not as copied Activity instances.
        obj.setActivities( source.getActivities() );
        obj.setRemindNote( source.getRemindNote() );
        // The number, flags and enum rights are copied by value, so later setter calls on the
        // source do not change this object.
        obj.setUnitsPerHour( source.getUnitsPerHour() );
        obj.setCanView( source.isCanView() );
        obj.setCanBeAddedToTimereport( source.isCanBeAddedToTimereport() );
        obj.setCreateTasks( source.getCreateTasks() );
        obj.setCreateBookings( source.getCreateBookings() );
        obj.setCreatePersonnel( source.getCreatePersonnel() );
        obj.setCreateMaintenance( source.getCreateMaintenance() );
        obj.setCreateRequests( source.getCreateRequests() );
        obj.setSelectiveActivityInheritanceIDs( source.getSelectiveActivityInheritanceIDs() );

        return obj;
    }

    @Override
    public List<String> getSelectiveActivityInheritanceIDs() {

        return selectiveActivityInheritanceIds;
    }

    /**
     * Stores the list reference as given; a null argument replaces the empty default.
     */
    @Override
    public void setSelectiveActivityInheritanceIDs( List<String> selectiveActivityInheritanceIds ) {

        this.selectiveActivityInheritanceIds = selectiveActivityInheritanceIds;

    }
}
