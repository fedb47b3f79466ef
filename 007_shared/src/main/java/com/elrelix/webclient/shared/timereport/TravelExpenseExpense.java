package com.elrelix.webclient.shared.timereport;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An expense of a travel expense sheet. imageFileData is the receipt the server holds; imageData is a receipt newly attached by the user, sent on commit.
 */
public class TravelExpenseExpense implements IsSerializable {

	private String expenseID = "";
	private String number = "";
	private String type = "";
	private String amount = "";
	private String currency = "";
	private boolean cardPayment;
	private String note = "";
	private String imageFileName = "";
	private String imageFileData;
	private String imageData;

	public TravelExpenseExpense() {
	}

	public String getExpenseID() {
		return expenseID;
	}

	public void setExpenseID(String expenseID) {
		this.expenseID = expenseID;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public boolean isCardPayment() {
		return cardPayment;
	}

	public void setCardPayment(boolean cardPayment) {
		this.cardPayment = cardPayment;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public String getImageFileData() {
		return imageFileData;
	}

	public void setImageFileData(String imageFileData) {
		this.imageFileData = imageFileData;
	}

	public String getImageData() {
		return imageData;
	}

	public void setImageData(String imageData) {
		this.imageData = imageData;
	}
}
