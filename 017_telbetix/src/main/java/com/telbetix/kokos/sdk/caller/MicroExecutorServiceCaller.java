/*
 * Executes a Fun on a remote handler by POSTing it, together with its execution context, as JSON
 * and streaming the response body into a caller-supplied OutputStream. dispatch resolves the
 * handler URL, sends the request and checks the status code, while the nested consumer copies each
 * body chunk into the stream as it arrives. The four-argument dispatch delegates with coreResponse
 * false.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.PayloadUtils;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jetty.http.HttpHeader;

public class MicroExecutorServiceCaller {

    private static final String EXECUTE_FUN_V2 = "/api/v2/executeFun";

    /**
     * Appended to the handler base URL; protected so a subclass can target another endpoint.
     */
    protected String path = EXECUTE_FUN_V2;

    public void dispatch(String handler, Fun fun, ExecutionContext context, OutputStream out, Boolean coreResponse) throws MicroExecutorServiceCallerException, MicroExecutorServiceCallerUnhandledException {

        // Handler names resolve through the app registry of the context; an unknown name fails
        // before any network work.
        String handlerUrl = context.getApp().getRegistry().getHandlers().get(handler);
        if(handlerUrl == null) {
            throw new MicroExecutorServiceCallerException("Handler " + handler + " not defined");
        }

        String url = handlerUrl + path;
        int code;

        // The same configured millisecond timeout bounds both connecting and the whole request;
        // the client is closed when the block ends.
        try (HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall())).build()) {
            ExecuteFunPayloadDTO dto = new ExecuteFunPayloadDTO(
                    FunMapper.toDTO(fun),
                    ExecutionContextMapper.toDTO(context));
            String json = PayloadUtils.serialize(dto);
            // When coreResponse is true any content type is accepted; otherwise the telbetix JSON
            // format is requested.
            String accept = coreResponse ? "*/*" : "application/telbetix-json";
            HttpRequest request = HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(json))
                    .uri(URI.create(url))
                    .header(HttpHeader.CONTENT_TYPE.asString(), "application/json")
                    .header(HttpHeader.ACCEPT.asString(), accept)
                    .timeout(Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall()))
                    .build();
            try (TelbetixSpan httpCallSpan = new TelbetixSpan()) {
                httpCallSpan.startSpan("Execute FUN over HTTP");
                // Body bytes reach out while the response streams in, before the status is
                // checked, so out may already hold an error body when the status check throws.
                HttpResponse<Void> response = httpClient.send(
                        request, HttpResponse.BodyHandlers.ofByteArrayConsumer(new MicroExecutorResponseConsumer(out)));
                code = response.statusCode();
            }
            catch(Exception e) {
                // Any failure during send, including a write error raised by the consumer, is
                // rethrown with the original cause attached.
                throw new MicroExecutorServiceCallerUnhandledException("Http request to '"+url+"' failed.", e);
            }
        }
        // Codes from 200 to 299 inclusive pass; for example 204 passes, while 199 and 300
        // throw.
        if(code<200 || code>=300)  throw new MicroExecutorServiceCallerUnhandledException("Http request to '"+url+"' failed. Response code: "+code+".");
    }

    private record MicroExecutorResponseConsumer(OutputStream out) implements Consumer<Optional<byte[]>> {

        @Override
        public void accept(Optional<byte[]> t) {
            // An empty Optional marks the end of the body and writes nothing; each chunk is
            // flushed right away so readers of out see data as it arrives.
            if (t.isPresent()) {
                try {
                    out.write(t.get());
                    out.flush();
                } catch (IOException e) {
                    // Consumer.accept cannot throw checked exceptions, so write errors are wrapped
                    // and surface through httpClient.send.
                    throw new RuntimeException(e);
                }
            }
        }

    }

    /**
     * Without the flag, the telbetix JSON response format is requested.
     */
    public void dispatch(String handler, Fun fun, ExecutionContext context, OutputStream out) throws MicroExecutorServiceCallerException, MicroExecutorServiceCallerUnhandledException {
        dispatch(handler, fun, context, out, false);
    }


}
