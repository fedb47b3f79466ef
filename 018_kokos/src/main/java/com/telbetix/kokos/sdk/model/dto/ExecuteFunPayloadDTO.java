package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of an executeFun call to another micro executor: the fun and the execution context.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecuteFunPayloadDTO {

    private FunDTO fun;
    private ExecutionContextDTO context;

    public ExecuteFunPayloadDTO() {
    }

    public ExecuteFunPayloadDTO(FunDTO fun, ExecutionContextDTO context) {
        this.fun = fun;
        this.context = context;
    }

    public FunDTO getFun() { return fun; }
    public void setFun(FunDTO fun) { this.fun = fun; }
    public ExecutionContextDTO getContext() { return context; }
    public void setContext(ExecutionContextDTO context) { this.context = context; }
}
