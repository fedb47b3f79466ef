/*
 * Holds the state a fun runs with: user, app, locale, and the batch, flow, language and variable
 * contexts, plus the service caller that runs funs. executeFun and executeFunAsync both pass this
 * object to that caller and collect its reply in an in-memory byte stream. They read the reply
 * with the shared Jackson reader and turn the first ERROR-gravity message into an exception.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;

public class ExecutionContext {

    /**
     * Every context field starts as a fresh empty object and locale starts as "en", so getters
     * return non-null values unless a setter stores null.
     */
    private KokosUser user = new KokosUser();
    private App app = new App();
    private String locale = "en";
    private BatchContext batchContext = new BatchContext();
    private FlowContext flowContext = new FlowContext();
    private Language language = new Language();
    private VariableContext variableContext = new VariableContext();

    /**
     * This has no default. It must be set through setServiceCaller before either execute method
     * runs, or the dispatch call throws NullPointerException.
     */
    private IServiceCaller serviceCaller;

    public ExecutionContext() {
    }

    public KokosUser getUser() {
        return user;
    }

    public void setUser(KokosUser user) {
        this.user = user;
    }

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public VariableContext getVariableContext() {
        return variableContext;
    }

    public void setVariableContext(VariableContext variableContext) {
        this.variableContext = variableContext;
    }

    public BatchContext getBatchContext() {
        return batchContext;
    }

    public void setBatchContext(BatchContext batchContext) {
        this.batchContext = batchContext;
    }

    public FlowContext getFlowContext() {
        return flowContext;
    }

    public void setFlowContext(FlowContext flowContext) {
        this.flowContext = flowContext;
    }

    public void setServiceCaller(IServiceCaller serviceCaller) {
        this.serviceCaller = serviceCaller;
    }

    public IServiceCaller getServiceCaller() {
        return serviceCaller;
    }

    /**
     * Dispatches synchronously, then deserializes the whole written byte array as responseType. A
     * result with no messages is returned unchanged, even when it is null.
     */
    public <T extends TelbetixDataStructure> T executeFun(Fun fun, Class<T> responseType) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        serviceCaller.dispatch(fun, this, stream, false);

        byte[] data = stream.toByteArray();

        T response = ObjectMapperWrapper.getReader().readValue(data, responseType);

        if (response == null || response.getMessages() == null || response.getMessages().isEmpty())
            return response;

        // Only ERROR gravity aborts. Messages of any other gravity are skipped, and the response
        // comes back with them intact. The first ERROR stops the loop with an exception naming the
        // fun and that message's text.
        for (TelbetixMessage msg : response.getMessages()) {
            if (msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR))
                throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());
        }
        return response;
    }

    /**
     * Follows the same steps as executeFun but goes through dispatchAsync and hands no data back,
     * so the caller only learns of failure through the thrown exception.
     */
    public void executeFunAsync(Fun fun) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        serviceCaller.dispatchAsync(fun, this, stream, false);

        // The async call is expected to answer with a feedback payload, not the fun's data, so it
        // is always read as TelbetixFeedback.
        TelbetixFeedback response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixFeedback.class);

        // A missing feedback or an empty message list counts as success.
        if (response == null || response.getMessages() == null || response.getMessages().isEmpty())
            return;

        for (TelbetixMessage msg : response.getMessages()) {
            if (msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR))
                throw new Exception("Failed to execute async fun: " + fun + " -> " + msg.getMessage());
        }
    }

}
