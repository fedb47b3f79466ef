package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.io.OutputStream;

/**
 * Runs in place of a service that this micro executor does not hold: the response tells that the
 * service is not available here.
 */
public class KokosFallbackServiceImpl extends KokosService {

    @Override
    public void execute(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer) {
        printer.printMessage(TelbetixMessageBuilder.builder()
                .message("Service " + fun.getService() + " is not available on this micro executor")
                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .mode(TelbetixMessage.TelbetixMessageMode.PN)
                .build());
    }
}
