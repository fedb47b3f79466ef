package com.elrelix.webclient.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrelix.webclient.shared.booking.Booking;
import com.elrelix.webclient.shared.booking.RequestUser;
import com.elrelix.webclient.shared.objectsandstructures.FWObject;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.user.ProfileProperty.TypeDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Copies of shared model objects keep what a later commit sends back. */
class CloneAndWrapTest {

    @Test
    void bookingCloneKeepsNoteAllDayApproversStageAndAdhoc() {
        Booking booking = new Booking();
        List<RequestUser> users = new ArrayList<RequestUser>();
        List<RequestUser> groups = new ArrayList<RequestUser>();
        booking.setBinderNote("binder note");
        booking.setAllDayEvent(true);
        booking.setRequestUsers(users);
        booking.setRequestGroups(groups);
        booking.setStageValue(2);
        booking.setStageName("Offer");
        booking.setMaxApprovalTime(48);
        booking.setIsAdhoc(true);

        Booking copy = booking.clone();
        assertEquals("binder note", copy.getBinderNote());
        assertTrue(copy.isAllDayEvent());
        assertSame(users, copy.getRequestUsers());
        assertSame(groups, copy.getRequestGroups());
        assertEquals(Integer.valueOf(2), copy.getStageValue());
        assertEquals("Offer", copy.getStageName());
        assertEquals(48, copy.getMaxApprovalTime());
        assertTrue(copy.isAdhoc());
    }

    @Test
    void todoCloneKeepsHideAndPreviousAssigneeAndLink() {
        ToDo todo = new ToDo();
        todo.setHide(true);
        todo.setWasAssignedToID("user-1");
        todo.setWasLinkedToID("object-1");

        ToDo copy = todo.clone();
        assertTrue(copy.isHide());
        assertEquals("user-1", copy.getWasAssignedToID());
        assertEquals("object-1", copy.getWasLinkedToID());
    }

    @Test
    void wrappedProjectKeepsItsTypeAndSelectiveInheritanceIds() {
        FWObject source = new FWObject();
        source.setType(FWObjectTypeHelper.convertType("Project"));
        List<String> ids = Arrays.asList("activity-1", "activity-2");
        source.setSelectiveActivityInheritanceIDs(ids);

        FWObject wrapped = FWObject.wrap(source);
        assertEquals(FWObjectTypeHelper.FWObjectType.PROJECT, wrapped.getType());
        assertSame(ids, wrapped.getSelectiveActivityInheritanceIDs());
    }

    @Test
    void anObjectWhoseOnlyCreateRightIsMaintenanceCanCreateSomething() {
        FWObject object = new FWObject();
        assertFalse(object.canCreateSomething());
        object.setCreateMaintenance(TypeDef.YES);
        assertTrue(object.canCreateSomething());
    }
}
