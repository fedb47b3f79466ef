/*
 * Holds one activity's ID, name, reminder note, default flag and object class IDs as a
 * GWT-serializable implementation of IActivity. wrap turns any IActivity into this concrete class
 * field by field, and getDisplayString and getReplacementString pair the visible name with the ID.
 */
package com.elrelix.webclient.shared.objectsandstructures;

import com.elrelix.webclient.shared.autobean.IActivity;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class Activity implements IsSerializable, IActivity {

    private String id = "";
    private String name = "";
    private String remindNote = "";
    /**
     * Stored as a primitive, so it defaults to false and never holds null.
     */
    private boolean isDefault = false;
    private List<String> objectClassIDs = new ArrayList<String>();

    @Override
    public void setId( String id ) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setName( String name ) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setRemindNote( String remindNote ) {
        this.remindNote = remindNote;
    }

    @Override
    public String getRemindNote() {
        return remindNote;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    @Override
    public void setIsDefault( Boolean isDefault ) {
        this.isDefault = isDefault;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public void setObjectClassIDs( List<String> objectClassIDs ) {
        this.objectClassIDs = objectClassIDs;
    }

    @Override
    public List<String> getObjectClassIDs() {
        return objectClassIDs;
    }

    public String getDisplayString() {

        return name;
    }

    public String getReplacementString() {

        return id;
    }

    /**
     * Null in gives null out. The object class ID list is stored by reference, not copied, so
     * later changes to it show through both objects.
     */
    public static Activity wrap( IActivity source ) {
        
        if( source == null ) {
            return null;
        }
        
        Activity activity = new Activity();
        activity.setId( source.getId() );
        activity.setName( source.getName() );
        activity.setRemindNote( source.getRemindNote() );
        activity.setObjectClassIDs( source.getObjectClassIDs() );
        activity.setIsDefault( source.isDefault() );
        
        return activity;
    }
}
