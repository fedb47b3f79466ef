/*
 * Serializable description of one custom field passed between client and server over GWT RPC: a
 * label, a FieldType, a string value, two link flags, a list of options and a checkbox flag.
 * convertType turns a type name into the enum, clone makes a field-by-field copy, and
 * getContactImportValue cuts a suggestion string down to the part kept on import.
 */
package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class CustomField implements IsSerializable {

  public enum FieldType {
    ENTRY, TEXT, SELECTOR, CHECKBOX, DATE
  }

  private String label = "";
  private FieldType type;
  private String value = "";
  private Boolean canLinkToContact = false;
  private Boolean canLinkToCompany = false;
  private List<String> optionValue = new ArrayList<String>();
  private Boolean checkBoxAllowNull = false;

  /**
   * Matching ignores case, so "Entry" and "ENTRY" both give ENTRY; any other name returns null,
   * and a null argument throws NullPointerException.
   */
  public static FieldType convertType(String type) {
    FieldType result = null;
    if (type.equalsIgnoreCase("entry"))
      result = FieldType.ENTRY;
    else if (type.equalsIgnoreCase("text"))
      result = FieldType.TEXT;
    else if (type.equalsIgnoreCase("selector"))
      result = FieldType.SELECTOR;
    else if (type.equalsIgnoreCase("checkbox"))
      result = FieldType.CHECKBOX;
    else if (type.equalsIgnoreCase("date"))
      result = FieldType.DATE;

    return result;
  }

  public void setType(FieldType type) {
    this.type = type;
  }

  public FieldType getType() {
    return type;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public void setCanLinkToContact(Boolean canLinkToContact) {
    this.canLinkToContact = canLinkToContact;
  }

  public Boolean getCanLinkToContact() {
    return canLinkToContact;
  }

  public void setCanLinkToCompany(Boolean canLinkToCompany) {
    this.canLinkToCompany = canLinkToCompany;
  }

  public Boolean getCanLinkToCompany() {
    return canLinkToCompany;
  }

  public void setOptionValue(List<String> optionValue) {
    this.optionValue = optionValue;
  }

  public List<String> getOptionValue() {
    return optionValue;
  }

  public void setCheckBoxAllowNull(Boolean checkBoxAllowNull) {
    this.checkBoxAllowNull = checkBoxAllowNull;
  }

  public Boolean getCheckBoxAllowNull() {
    return checkBoxAllowNull;
  }

  @Override
  public CustomField clone() {
    // The copy receives the same optionValue list reference, so adding an option through one field
    // also changes the other.
    CustomField cf = new CustomField();
    cf.setType(type);
    cf.setLabel(label);
    cf.setValue(value);
    cf.setCanLinkToContact(canLinkToContact);
    cf.setCanLinkToCompany(canLinkToCompany);
    cf.setOptionValue(optionValue);
    cf.setCheckBoxAllowNull(checkBoxAllowNull);
    return cf;
  }

  public String getContactImportValue(String suggestDisplayString) {
    String result = suggestDisplayString;
    // Unboxing the flag throws NullPointerException if it was set to null.
    if (!getCanLinkToCompany()) {
      // When company linking is off, text from the last bullet onward is cut, e.g. "Name •
      // Company" becomes "Name"; a string without a bullet gives -1 and substring then throws.
      int sepIndex = result.lastIndexOf("\u2022");
      result = result.substring(0, sepIndex);
    }
    result = result.trim();
    return result;
  }

  @Override
  public String toString() {
    return "{Type=" + type + ", Label=" + label + ", Value=" + value + "}";
  }
}
