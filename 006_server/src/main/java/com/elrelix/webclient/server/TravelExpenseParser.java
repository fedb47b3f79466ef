package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.user.TravelExpenseCashAdvanceType;
import com.elrelix.webclient.shared.user.TravelExpenseCurrency;
import com.elrelix.webclient.shared.user.TravelExpenseExpenseType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the travel expense settings of the login reply: the currencies
 * (TravelExpenseCurrencies/Currency with name and isDefault), the cash advance types
 * (TravelExpenseCashAdvanceTypes/CashAdvanceType with name) and the expense types
 * (TravelExpenseExpenseTypes/ExpenseType with name).
 */
public final class TravelExpenseParser {

	private TravelExpenseParser() {
	}

	public static List<TravelExpenseCurrency> parseTravelExpenseCurrencies(Node node) {
		List<TravelExpenseCurrency> result = new ArrayList<TravelExpenseCurrency>();
		for (Element element : children(node, "Currency")) {
			TravelExpenseCurrency currency = new TravelExpenseCurrency();
			currency.setName(XMLHelper.getNodeValue(element, "name"));
			currency.setDefault(FWTypesHelper.getBoolean(XMLHelper.getNodeValue(element, "isDefault", "0")));
			result.add(currency);
		}
		return result;
	}

	public static List<TravelExpenseCashAdvanceType> parseTravelExpenseCashAdvanceTypes(Node node) {
		List<TravelExpenseCashAdvanceType> result = new ArrayList<TravelExpenseCashAdvanceType>();
		for (Element element : children(node, "CashAdvanceType")) {
			TravelExpenseCashAdvanceType type = new TravelExpenseCashAdvanceType();
			type.setName(XMLHelper.getNodeValue(element, "name"));
			result.add(type);
		}
		return result;
	}

	public static List<TravelExpenseExpenseType> parseTravelExpenseExpenseTypes(Node node) {
		List<TravelExpenseExpenseType> result = new ArrayList<TravelExpenseExpenseType>();
		for (Element element : children(node, "ExpenseType")) {
			TravelExpenseExpenseType type = new TravelExpenseExpenseType();
			type.setName(XMLHelper.getNodeValue(element, "name"));
			result.add(type);
		}
		return result;
	}

	private static List<Element> children(Node node, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				result.add((Element) child);
			}
		}
		return result;
	}
}
