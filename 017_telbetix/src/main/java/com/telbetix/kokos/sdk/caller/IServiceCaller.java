package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.io.OutputStream;

/**
 * Runs a fun and streams its response structure to out; coreResponse asks for the core JSON form.
 */
public interface IServiceCaller {

    void dispatch(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse) throws Exception;

    void dispatchWithTimeout(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse, Integer timeout) throws Exception;

    void dispatchAsync(Fun fun, ExecutionContext context, OutputStream out, boolean coreResponse) throws Exception;

    void changeServicePackage(String servicePackage);
}
