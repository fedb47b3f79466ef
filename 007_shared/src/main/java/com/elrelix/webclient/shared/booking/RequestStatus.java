/*
 * Names the four states a booking request can be in and converts them to and from lowercase
 * strings. toString gives a capitalized label instead of the lowercase form.
 */
package com.elrelix.webclient.shared.booking;

public enum RequestStatus {

    ACCEPTED, DECLINED, PENDING, CANCELLED;

    /**
     * Matches without regard to case, so "ACCEPTED" and "Accepted" both give ACCEPTED, and any
     * other text gives null. A null argument throws NullPointerException, because equalsIgnoreCase
     * is called on it.
     */
    public static RequestStatus convertRequestStatus(String status) {

        RequestStatus result = null;

        if (status.equalsIgnoreCase("accepted")) {
            result = RequestStatus.ACCEPTED;
        } else if (status.equalsIgnoreCase("declined")) {
            result = RequestStatus.DECLINED;
        } else if (status.equalsIgnoreCase("pending")) {
            result = RequestStatus.PENDING;
        } else if (status.equalsIgnoreCase("cancelled")) {
            result = RequestStatus.CANCELLED;
        }
        return result;
    }

    /**
     * Gives the lowercase name that convertRequestStatus reads back, so the two round-trip.
     * Switching on a null status throws NullPointerException.
     */
    public static String parseRequestStatus(RequestStatus status) {

        String result = null;
        switch (status) {
            case ACCEPTED:
                result = "accepted";
                break;
            case DECLINED:
                result = "declined";
                break;
            case PENDING:
                result = "pending";
                break;
            case CANCELLED:
                result = "cancelled";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns labels such as "Pending", which differ from the parseRequestStatus output only in
     * case, so convertRequestStatus still accepts them.
     */
    @Override
    public String toString() {
        String value = "";
        switch (this) {
            case ACCEPTED:
                value = "Accepted";
                break;
            case DECLINED:
                value = "Declined";
                break;
            case PENDING:
                value = "Pending";
                break;
            case CANCELLED:
                value = "Cancelled";
                break;
            default:
                break;
        }
        return value;
    }
}
