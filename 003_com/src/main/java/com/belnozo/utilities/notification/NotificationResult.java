/*
 * Holds a user's answer to a notification. The fields are public, and AngularNotification resets
 * and polls select directly while it waits.
 */
package com.belnozo.utilities.notification;

public class NotificationResult {
    public enum responseEnum {
        OK,
        CONFIRM,
        CANCEL,
        NONE,
        YES,
        NO
    }

    // response selected by the user
    public responseEnum select = responseEnum.NONE;

    // state of the "don't show again" checkbox
    public boolean noShowAgain = false;

    public NotificationResult(responseEnum select, boolean noShowAgain) {
        this.select = select;
        this.noShowAgain = noShowAgain;
    }
}
