/*
 * Contract for showing a notification of a given kind and size and getting the user's answer back
 * as a NotificationResult. The overloads differ only in which of title, size and the
 * don't-show-again options they pass.
 */
package com.belnozo.utilities.notification;

public interface NotificationInterface {
    public enum TYPE {
        SUCCESS,
        WARNING,
        ERROR,
        CONFIRM,
        INFO,
        OPTION
    }

    /**
     * DEFAULT has no text of its own; AngularNotification turns it into an empty size string.
     */
    public enum sizeEnum {
        SM,
        DEFAULT,
        LG,
        XL
    }

    /**
     * Picks the page component that shows the notification; AngularNotification maps HEADER to
     * headerComponent and any other value to productComponent.
     */
    public enum componentEnum {
        PRODUCT,
        HEADER
    }

    public NotificationResult show(TYPE type, String message);

    public NotificationResult show(TYPE type, String message, String title);

    public NotificationResult show(TYPE type, String message, sizeEnum size);

    public NotificationResult show(TYPE type, String message, String title, sizeEnum size);

    /**
     * noShowAgain_checked sets the box's starting state; the user's final choice comes back in
     * NotificationResult.noShowAgain.
     */
    public NotificationResult show(TYPE type, String message, String title, sizeEnum size, boolean noShowAgain_checked, String noShowAgain_message);

    public String typeToString(TYPE type);

    public String sizeToString(sizeEnum size);
}
