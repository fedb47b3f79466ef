/*
 * Carries one contact's name, company, phone, address and custom-field data as a serializable
 * value object, and maps contact types to and from their text labels. convertType and getType
 * translate between the enum and its names, and getTypes lists the same four labels. hashCode and
 * clone both walk every field by hand, so a new field must be added to each to be part of the hash
 * and the copy.
 */
package com.elrelix.webclient.shared.contact;

import com.allen_sauer.gwt.log.client.Log;
import com.elrelix.webclient.shared.CustomField;
import com.elrelix.webclient.shared.StringUtils;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class Contact implements IsSerializable {

    /**
     * The four kinds a contact can be; the text forms handled by convertType, getType and getTypes
     * must stay in step with these constants.
     */
    public enum ContactType {
        CLIENT, RESOURCE, PRIVATE, GLOBAL
    }

    private String id = "";
    private String firstName = "";
    private String lastName = "";
    private String title = "";
    private String companyName = "";
    private String companyID = "";
    private String category = "";
    private String email = "";
    private String www = "";
    private String other = "";
    /**
     * Starts null, unlike the string fields, which start empty; hashCode then appends the text
     * null.
     */
    private ContactType type;
    private String phoneHome = "";
    private String phoneWork = "";
    private String phoneMobile = "";
    private String phoneDirect = "";
    private String fax = "";
    private String note = "";
    private String address = "";
    /**
     * New contacts are read-only unless setIsReadOnly says otherwise; isUser has no default and
     * stays null until set.
     */
    private Boolean isReadOnly = true;
    private Boolean isUser;
    private List<CustomField> customFields = new ArrayList<CustomField>();

    /**
     * Matches case-insensitively, so "CLIENT" and "Client" both give CLIENT; any other text
     * returns null, and a null argument throws NullPointerException on the first equalsIgnoreCase
     * call.
     */
    public static ContactType convertType( String type ) {

        ContactType result = null;

        if( type.equalsIgnoreCase( "resource" ) ) {
            result = ContactType.RESOURCE;
        } else if( type.equalsIgnoreCase( "client" ) ) {
            result = ContactType.CLIENT;
        } else if( type.equalsIgnoreCase( "private" ) ) {
            result = ContactType.PRIVATE;
        } else if( type.equalsIgnoreCase( "global" ) ) {
            result = ContactType.GLOBAL;
        }

        return result;
    }

    /**
     * Gives the capitalised label for a type, for example PRIVATE gives "Private"; the default
     * branch only logs and returns the empty string, and a null type throws NullPointerException
     * from the switch.
     */
    public static String getType( ContactType type ) {

        String result = "";

        switch( type ) {
            case RESOURCE:
                result = "Resource";
                break;
            case CLIENT:
                result = "Client";
                break;
            case PRIVATE:
                result = "Private";
                break;
            case GLOBAL:
                result = "Global";
                break;
            default:
                Log.warn( "Not Supported Contact Type" );
        }

        return result;
    }

    /**
     * Lists the labels in the order Resource, Client, Private, Global, which is not the enum's
     * declaration order.
     */
    public static List<String> getTypes() {

        return StringUtils.createStringList( "Resource", "Client", "Private", "Global" );
    }

    public void setId( String id ) {

        this.id = id;
    }

    public String getId() {

        return id;
    }

    /**
     * Joins first and last name with a space and trims, so a contact with only the last name
     * "Smith" yields "Smith" rather than " Smith", and two empty names yield the empty string.
     */
    public String getFullName() {

        String fullName = firstName + " " + lastName;
        return fullName.trim();
    }

    public void setFirstName( String firstName ) {

        this.firstName = firstName;
    }

    public String getFirstName() {

        return firstName;
    }

    public void setCompanyName( String companyName ) {

        this.companyName = companyName;
    }

    public String getCompanyName() {

        return companyName;
    }

    public void setIsUser( Boolean isUser ) {

        this.isUser = isUser;
    }

    public Boolean getIsUser() {

        return isUser;
    }

    public void setLastName( String lastName ) {

        this.lastName = lastName;
    }

    public String getLastName() {

        return lastName;
    }

    public void setAddress( String address ) {

        this.address = address;
    }

    public String getAddress() {

        return address;
    }

    public void setTitle( String title ) {

        this.title = title;
    }

    public String getTitle() {

        return title;
    }

    public void setCompanyID( String companyID ) {

        this.companyID = companyID;
    }

    public String getCompanyID() {

        return companyID;
    }

    public void setCategory( String category ) {

        this.category = category;
    }

    public String getCategory() {

        return category;
    }

    public void setEmail( String email ) {

        this.email = email;
    }

    public String getEmail() {

        return email;
    }

    public void setWww( String www ) {

        this.www = www;
    }

    public String getWww() {

        return www;
    }

    public void setOther( String other ) {

        this.other = other;
    }

    public String getOther() {

        return other;
    }

    public void setPhoneHome( String phoneHome ) {

        this.phoneHome = phoneHome;
    }

    public String getPhoneHome() {

        return phoneHome;
    }

    public void setIsReadOnly( Boolean isReadOnly ) {

        this.isReadOnly = isReadOnly;
    }

    public Boolean getIsReadOnly() {

        return isReadOnly;
    }

    public void setNote( String note ) {

        this.note = note;
    }

    public String getNote() {

        return note;
    }

    public void setFax( String fax ) {

        this.fax = fax;
    }

    public String getFax() {

        return fax;
    }

    public void setPhoneDirect( String phoneDirect ) {

        this.phoneDirect = phoneDirect;
    }

    public String getPhoneDirect() {

        return phoneDirect;
    }

    public void setPhoneWork( String phoneWork ) {

        this.phoneWork = phoneWork;
    }

    public String getPhoneWork() {

        return phoneWork;
    }

    public void setType( ContactType type ) {

        this.type = type;
    }

    public ContactType getType() {

        return type;
    }

    public void setPhoneMobile( String phoneMobile ) {

        this.phoneMobile = phoneMobile;
    }

    public String getPhoneMobile() {

        return phoneMobile;
    }

    /**
     * Stores the caller's list itself; clone later iterates it, so it must not be null.
     */
    public void setCustomFields( List<CustomField> customFields ) {

        this.customFields = customFields;
    }

    public List<CustomField> getCustomFields() {

        return customFields;
    }

    /**
     * Builds one long string from every field in a fixed order and hashes that; null Boolean or
     * enum values append the text null, and the custom fields contribute through the list's string
     * form, made of each element's toString.
     */
    @Override
    public int hashCode() {

        String hashCode = "";

        hashCode += getId();
        hashCode += getAddress();
        hashCode += getCategory();
        hashCode += getCompanyID();
        hashCode += getCompanyName();
        hashCode += getEmail();
        hashCode += getFax();
        hashCode += getFirstName();
        hashCode += getLastName();
        hashCode += getIsReadOnly();
        hashCode += getIsUser();
        hashCode += getNote();
        hashCode += getOther();
        hashCode += getPhoneDirect();
        hashCode += getPhoneHome();
        hashCode += getPhoneMobile();
        hashCode += getPhoneWork();
        hashCode += getTitle();
        hashCode += getType();
        hashCode += getWww();
        hashCode += getCustomFields();

        return hashCode.hashCode();
    }

    /**
     * Strings, Booleans and the enum are shared with the copy because they cannot change, while
     * the custom-field list is rebuilt by cloneCustomFields, with each field copied through its
     * own clone.
     */
    @Override
    public Contact clone() {

        Contact contact = new Contact();

        contact.setId( this.id );
        contact.setAddress( this.address );
        contact.setCategory( this.category );
        contact.setCompanyID( this.companyID );
        contact.setCompanyName( this.companyName );
        contact.setEmail( this.email );
        contact.setFax( this.fax );
        contact.setFirstName( this.firstName );
        contact.setLastName( this.lastName );
        contact.setIsReadOnly( this.isReadOnly );
        contact.setIsUser( this.isUser );
        contact.setNote( this.note );
        contact.setOther( this.other );
        contact.setPhoneDirect( this.phoneDirect );
        contact.setPhoneHome( this.phoneHome );
        contact.setPhoneMobile( this.phoneMobile );
        contact.setPhoneWork( this.phoneWork );
        contact.setTitle( this.title );
        contact.setType( this.type );
        contact.setWww( this.www );
        contact.setCustomFields( cloneCustomFields( this.customFields ) );

        return contact;
    }

    /**
     * Returns a fresh list of per-element clones in the same order; an empty input gives an empty
     * list.
     */
    private List<CustomField> cloneCustomFields( List<CustomField> customFields ) {

        List<CustomField> result = new ArrayList<CustomField>();

        for( CustomField cf : customFields ) {
            result.add( cf.clone() );
        }

        return result;
    }
}
