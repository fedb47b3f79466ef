/*
 * Holds one company's ID and name and presents it as a preview entry with a company icon and the
 * name as its only text line. getDisplayString shows the name, while getReplacementString yields
 * the ID that stands in for it.
 */
package com.elrelix.webclient.shared.contact;

import com.elrelix.webclient.shared.Preview;
import com.elrelix.webclient.shared.ui.icons.FWIconType;
import com.google.gwt.user.client.rpc.IsSerializable;

public class CompanyList implements IsSerializable, Preview {

    private String companyID = "";
    private String name = "";

    public void setCompanyID( String companyID ) {

        this.companyID = companyID;
    }

    @Override
    public String getId() {

        return companyID;
    }

    public void setName( String name ) {

        this.name = name;
    }

    public String getName() {

        return name;
    }

    public String getDisplayString() {

        return name;
    }

    public String getReplacementString() {

        return companyID;
    }

    @Override
    public FWIconType getIcon() {

        return FWIconType.COMPANY;
    }

    @Override
    public String getFirstLine() {

        return name;
    }

    /**
     * Companies carry no secondary text, so the second line and both footers are always empty.
     */
    @Override
    public String getSecondLine() {

        return "";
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
