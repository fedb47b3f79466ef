/*
 * Holds one travel expense cash advance for GWT RPC transfer: an id, an amount, a returned amount,
 * a currency, a from-card flag and a note.
 */
package com.elrelix.webclient.shared.timereport;

import com.google.gwt.user.client.rpc.IsSerializable;

public class TravelExpenseCashAdvance implements IsSerializable {
    private String cashAdvanceID;
    /**
     * Both amounts are kept as strings, not numbers, and this class does no parsing or arithmetic
     * on them. All string fields start null.
     */
    private String amount;
    private String amountReturned;
    private String currency;
    /**
     * Defaults to false until setFromCard(true) is called.
     */
    private boolean fromCard;
    private String note;
    public String getCashAdvanceID() {
        return cashAdvanceID;
    }
    public void setCashAdvanceID(String cashAdvanceID) {
        this.cashAdvanceID = cashAdvanceID;
    }
    public String getAmount() {
        return amount;
    }
    public void setAmount(String amount) {
        this.amount = amount;
    }
    public String getAmountReturned() {
        return amountReturned;
    }
    public void setAmountReturned(String amountReturned) {
        this.amountReturned = amountReturned;
    }
    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public boolean isFromCard() {
        return fromCard;
    }
    public void setFromCard(boolean fromCard) {
        this.fromCard = fromCard;
    }
    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }
}
