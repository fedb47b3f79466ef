// Stand-in for a remote micro executor that 017's MicroExecutorServiceCaller posts funs to. It
// answers POST /api/v2/executeFun by running the posted fun and context through the SDK's own
// ServiceCaller (services found on this JVM's classpath) and streams the response back;
// POST /api/v2/executeFunBatch starts the fun in the background and answers with a feedback.
// It serves as the handler id given at start: registry entries naming that id run here.
package local.stubs.microexecutor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MicroExecutorStandIn {

    private final String handlerId;
    private final HttpServer server;

    public MicroExecutorStandIn(int port, String handlerId) throws IOException {
        this.handlerId = handlerId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v2/executeFun", ex -> execute(ex, false));
        server.createContext("/api/v2/executeFunBatch", ex -> execute(ex, true));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void execute(HttpExchange ex, boolean batch) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        Fun fun;
        ExecutionContext context;
        try {
            ExecuteFunPayloadDTO payload = ObjectMapperWrapper.getReader().readValue(ex.getRequestBody().readAllBytes(), ExecuteFunPayloadDTO.class);
            fun = FunMapper.fromDTO(payload.getFun());
            context = ExecutionContextMapper.fromDTO(payload.getContext());
        } catch (Exception e) {
            byte[] msg = ("Bad payload: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, msg.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(msg);
            }
            return;
        }
        runHere(context.getApp().getRegistry());
        ServiceCaller caller = new ServiceCaller();
        context.setServiceCaller(caller);
        String accept = ex.getRequestHeaders().getFirst("Accept");
        boolean coreResponse = accept == null || !accept.contains("application/telbetix-json");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            if (batch) {
                final Fun batchFun = fun;
                final ExecutionContext batchContext = context;
                Thread.startVirtualThread(() -> {
                    try {
                        caller.dispatch(batchFun, batchContext, OutputStream.nullOutputStream(), false);
                    } catch (Exception e) {
                        System.err.println("Batch fun failed: " + e.getMessage());
                    }
                });
                Fun feedback = Fun.fromString("F(FBK;" + fun.getService() + ";" + fun.getFunction() + ")");
                TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter();
                printer.printTelbetixDataStructureInitialization(out, feedback);
                printer.printMessage(TelbetixMessageBuilder.builder().message("Batch started")
                        .gravity(TelbetixMessage.TelbetixMessageGravity.INFO).mode(TelbetixMessage.TelbetixMessageMode.N).build());
                printer.printTelbetixDataStructureFinalization(out, feedback);
            } else {
                caller.dispatch(fun, context, out, coreResponse);
            }
        } catch (Exception e) {
            System.err.println("Fun failed: " + e.getMessage());
        }
    }

    /** Registry entries that name this stand-in's handler id resolve to this JVM's executor. */
    private void runHere(Registry registry) {
        String local = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
        for (Map<String, String> map : new Map[] {registry.getServices(), registry.getEntities()}) {
            map.replaceAll((k, v) -> handlerId.equals(v) ? local : v);
        }
        if (handlerId.equals(registry.getDefaultHandler())) {
            registry.setDefaultHandler(local);
        }
    }

    /** Arguments: port (0 picks a free one) and the handler id it serves as (default ME2). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        MicroExecutorStandIn me = new MicroExecutorStandIn(port, args.length > 1 ? args[1] : "ME2");
        me.start();
        System.out.println("Micro executor stand-in on 127.0.0.1:" + me.getPort());
    }
}
