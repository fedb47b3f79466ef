/*
 * Holds travel expense settings: a per-diem auto-select flag and lists of currencies, cash advance
 * types and expense types, each starting empty and replaced wholesale by its setter. The two
 * helper methods read the currency list from the config of the User passed in, reached through
 * user.getTravelExpensesConfig(), rather than from their own instance.
 */
package com.elrelix.webclient.shared.user;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class TravelExpensesConfig implements IsSerializable
{
  private boolean travelExpensesAutoSelectPerDiemWhenAllowed = false;
  private List<TravelExpenseCurrency> currencies = new ArrayList<TravelExpenseCurrency>();
  private List<TravelExpenseCashAdvanceType> cashAdvanceTypes = new ArrayList<TravelExpenseCashAdvanceType>();
  private List<TravelExpenseExpenseType> expenseExpenseTypes = new ArrayList<TravelExpenseExpenseType>();

  public boolean isTravelExpensesAutoSelectPerDiemWhenAllowed() {
    return travelExpensesAutoSelectPerDiemWhenAllowed;
  }

  public void setTravelExpensesAutoSelectPerDiemWhenAllowed(boolean travelExpensesAutoSelectPerDiemWhenAllowed) {
    this.travelExpensesAutoSelectPerDiemWhenAllowed = travelExpensesAutoSelectPerDiemWhenAllowed;
  }

  public List<TravelExpenseCurrency> getCurrencies() {
    return currencies;
  }

  public void setCurrencies(List<TravelExpenseCurrency> currencies) {
    this.currencies = currencies;
  }

  public List<TravelExpenseCashAdvanceType> getCashAdvanceTypes() {
    return cashAdvanceTypes;
  }

  public void setCashAdvanceTypes(List<TravelExpenseCashAdvanceType> cashAdvanceTypes) {
    this.cashAdvanceTypes = cashAdvanceTypes;
  }

  public List<TravelExpenseExpenseType> getExpenseExpenseTypes() {
    return expenseExpenseTypes;
  }

  public void setExpenseExpenseTypes(List<TravelExpenseExpenseType> expenseExpenseTypes) {
    this.expenseExpenseTypes = expenseExpenseTypes;
  }

  /**
   * Names come back in list order; the given user's config must be non-null.
   */
  public List<String> getCurrencyNames(User user)
  {
    List<String> currencies = new ArrayList<String>();

    for(TravelExpenseCurrency c: user.getTravelExpensesConfig().getCurrencies())
    {
      currencies.add(c.getName());
    }

    return currencies;
  }

  /**
   * The first currency flagged as default wins; with none flagged, or an empty list, the result is
   * an empty string rather than null.
   */
  public String getDefaultCurrency(User user)
  {
    for(TravelExpenseCurrency c: user.getTravelExpensesConfig().getCurrencies())
    {
      if(c.isDefault())
      {
        return c.getName();
      }
    }
    return "";
  }
}
