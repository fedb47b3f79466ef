package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

public class TelbetixDataNodeBuilder {

    private final TelbetixDataNode node = new TelbetixDataNode();

    public static TelbetixDataNodeBuilder builder() {
        return new TelbetixDataNodeBuilder();
    }

    public TelbetixDataNodeBuilder obj(TelbetixDataObj obj) {
        node.setObj(obj);
        return this;
    }

    public TelbetixDataNodeBuilder value(String value) {
        node.setValue(value);
        return this;
    }

    public TelbetixDataNode build() {
        return node;
    }
}
