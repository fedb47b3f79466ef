package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

/** Test authorization service: only ALICE may call other services. */
public class AUTH_TEST extends KokosService {

    @ServiceMethod("AUT.CHK")
    public void check(Fun fun, ExecutionContext context) {
        String user = fun.getObj1().getK();
        writeMessage(TelbetixMessageBuilder.builder()
                .message("ALICE".equals(user) ? "OK" : user + " may not call " + fun.getObj2().getK())
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .mode(TelbetixMessage.TelbetixMessageMode.N).build());
    }
}
