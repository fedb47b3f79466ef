/*
 * Describes one travel expense drive for GWT RPC transfer: start and end places, distance, note,
 * numberplate, an own-car flag, a total and cpr.
 */
package com.elrelix.webclient.shared.timereport;

import com.google.gwt.user.client.rpc.IsSerializable;

public class TravelExpenseDrive implements IsSerializable {
    private String driveID;
    private String from;
    private String to;
    /**
     * A boxed Integer, so km is null until setKm is called; unboxing it into an int before then
     * would throw NullPointerException.
     */
    private Integer km;
    private String note;
    private String numberplate;
    /**
     * Starts true, unlike the other fields, which start null.
     */
    private boolean ownCar = true;
    /**
     * Kept as a string and never computed from km in this class.
     */
    private String total;
    /**
     * Marked transient, so GWT RPC and Java serialization skip it, and it arrives null on the
     * receiving side even if it was set before sending.
     */
    private transient String cpr;
    
    public String getDriveID() {
        return driveID;
    }
    public void setDriveID(String driveID) {
        this.driveID = driveID;
    }
    public String getFrom() {
        return from;
    }
    public void setFrom(String from) {
        this.from = from;
    }
    public String getTo() {
        return to;
    }
    public void setTo(String to) {
        this.to = to;
    }
    public Integer getKm() {
        return km;
    }
    public void setKm(Integer km) {
        this.km = km;
    }
    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }
    public String getNumberplate() {
        return numberplate;
    }
    public void setNumberplate(String numberplate) {
        this.numberplate = numberplate;
    }
    public boolean isOwnCar() {
        return ownCar;
    }
    public void setOwnCar(boolean ownCar) {
        this.ownCar = ownCar;
    }
    public String getTotal() {
        return total;
    }
    public void setTotal(String total) {
        this.total = total;
    }
    public String getCpr() {
        return cpr;
    }
    public void setCpr(String cpr) {
        this.cpr = cpr;
    }
}
