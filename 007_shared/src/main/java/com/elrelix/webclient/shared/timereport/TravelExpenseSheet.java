package com.elrelix.webclient.shared.timereport;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A travel expense sheet of a time report: the trip, the per-diem choices, the totals the server computes and the drives, cash advances and expenses.
 */
public class TravelExpenseSheet implements IsSerializable {

	private String travelExpenseSheetID = "";
	private String number = "";
	private String status = "";
	private boolean readonly;
	private boolean isNew;
	private String startDateAndTime = "";
	private String stopDateAndTime = "";
	private String destination = "";
	private String cpr = "";
	private String note = "";
	private boolean allowPerDiem;
	private boolean usePerDiem;
	private boolean abroad;
	private int breakfastDays;
	private int lunchDays;
	private int dinnerDays;
	private String totalTime = "";
	private String perDiemTotal = "";
	private String drivingTotal = "";
	private String cashAdvancesTotal = "";
	private String expensesTotal = "";
	private String total = "";
	private List<TravelExpenseDrive> drives = new ArrayList<TravelExpenseDrive>();
	private List<TravelExpenseCashAdvance> cashAdvances = new ArrayList<TravelExpenseCashAdvance>();
	private List<TravelExpenseExpense> expenses = new ArrayList<TravelExpenseExpense>();

	public TravelExpenseSheet() {
	}

	public String getTravelExpenseSheetID() {
		return travelExpenseSheetID;
	}

	public void setTravelExpenseSheetID(String travelExpenseSheetID) {
		this.travelExpenseSheetID = travelExpenseSheetID;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getStartDateAndTime() {
		return startDateAndTime;
	}

	public void setStartDateAndTime(String startDateAndTime) {
		this.startDateAndTime = startDateAndTime;
	}

	public String getStopDateAndTime() {
		return stopDateAndTime;
	}

	public void setStopDateAndTime(String stopDateAndTime) {
		this.stopDateAndTime = stopDateAndTime;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getCpr() {
		return cpr;
	}

	public void setCpr(String cpr) {
		this.cpr = cpr;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isAllowPerDiem() {
		return allowPerDiem;
	}

	public void setAllowPerDiem(boolean allowPerDiem) {
		this.allowPerDiem = allowPerDiem;
	}

	public boolean isUsePerDiem() {
		return usePerDiem;
	}

	public void setUsePerDiem(boolean usePerDiem) {
		this.usePerDiem = usePerDiem;
	}

	public boolean isAbroad() {
		return abroad;
	}

	public void setAbroad(boolean abroad) {
		this.abroad = abroad;
	}

	public int getBreakfastDays() {
		return breakfastDays;
	}

	public void setBreakfastDays(int breakfastDays) {
		this.breakfastDays = breakfastDays;
	}

	public int getLunchDays() {
		return lunchDays;
	}

	public void setLunchDays(int lunchDays) {
		this.lunchDays = lunchDays;
	}

	public int getDinnerDays() {
		return dinnerDays;
	}

	public void setDinnerDays(int dinnerDays) {
		this.dinnerDays = dinnerDays;
	}

	public String getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}

	public String getPerDiemTotal() {
		return perDiemTotal;
	}

	public void setPerDiemTotal(String perDiemTotal) {
		this.perDiemTotal = perDiemTotal;
	}

	public String getDrivingTotal() {
		return drivingTotal;
	}

	public void setDrivingTotal(String drivingTotal) {
		this.drivingTotal = drivingTotal;
	}

	public String getCashAdvancesTotal() {
		return cashAdvancesTotal;
	}

	public void setCashAdvancesTotal(String cashAdvancesTotal) {
		this.cashAdvancesTotal = cashAdvancesTotal;
	}

	public String getExpensesTotal() {
		return expensesTotal;
	}

	public void setExpensesTotal(String expensesTotal) {
		this.expensesTotal = expensesTotal;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public List<TravelExpenseDrive> getDrives() {
		return drives;
	}

	public void setDrives(List<TravelExpenseDrive> drives) {
		this.drives = drives;
	}

	public List<TravelExpenseCashAdvance> getCashAdvances() {
		return cashAdvances;
	}

	public void setCashAdvances(List<TravelExpenseCashAdvance> cashAdvances) {
		this.cashAdvances = cashAdvances;
	}

	public List<TravelExpenseExpense> getExpenses() {
		return expenses;
	}

	public void setExpenses(List<TravelExpenseExpense> expenses) {
		this.expenses = expenses;
	}
}
