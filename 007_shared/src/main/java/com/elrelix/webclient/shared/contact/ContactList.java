package com.elrelix.webclient.shared.contact;

import com.elrelix.webclient.shared.Preview;
import com.elrelix.webclient.shared.ui.icons.FWIconType;
import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Contact entry for suggestion lists: shows the name with the company and inserts the id. An empty
 * owner id means the contact is visible to every user.
 */
public class ContactList implements IsSerializable, Preview {

    private String id = "";
    private String fullName = "";
    private String companyName = "";
    private String ownerId = "";
    private Boolean isUser = false;

    public void setId( String id ) {

        this.id = id;
    }

    @Override
    public String getId() {

        return id;
    }

    public void setFullName( String fullName ) {

        this.fullName = fullName;
    }

    public String getFullName() {

        return fullName;
    }

    public void setCompanyName( String companyName ) {

        this.companyName = companyName;
    }

    public String getCompanyName() {

        return companyName;
    }

    public void setOwnerId( String ownerId ) {

        this.ownerId = ownerId;
    }

    public String getOwnerId() {

        return ownerId;
    }

    public void setIsUser( Boolean isUser ) {

        this.isUser = isUser;
    }

    public Boolean getIsUser() {

        return isUser;
    }

    /**
     * The name followed by the company in parentheses when there is one, e.g. "Ann Lee (Acme)".
     */
    public String getDisplayString() {

        if ( companyName == null || companyName.isEmpty() ) {
            return fullName;
        }
        return fullName + " (" + companyName + ")";
    }

    public String getReplacementString() {

        return id;
    }

    @Override
    public FWIconType getIcon() {

        return FWIconType.USER;
    }

    @Override
    public String getFirstLine() {

        return fullName;
    }

    @Override
    public String getSecondLine() {

        return companyName;
    }

    @Override
    public String getFooterLeft() {

        return "";
    }

    @Override
    public String getFooterRight() {

        return "";
    }
}
