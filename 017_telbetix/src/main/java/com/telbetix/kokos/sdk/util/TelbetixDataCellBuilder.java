package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

public class TelbetixDataCellBuilder extends AbstractTelbetixDataCellBuilder<TelbetixDataCellBuilder> {

    public static TelbetixDataCellBuilder builder() {
        return new TelbetixDataCellBuilder();
    }

    @Override
    public TelbetixDataCellBuilder self() {
        return this;
    }

    /**
     * Sets the object from type, parameter and code, and the code as the cell value.
     */
    public TelbetixDataCellBuilder obj(String type, String parameter, String code) {
        value(code);
        return obj(new TelbetixDataObj(type, parameter, code));
    }

    @Override
    public TelbetixDataCell build() {
        return instance();
    }
}
