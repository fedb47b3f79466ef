/*
 * Contract for one WebSocket endpoint: payload type for parsing data, result type (Void suppresses
 * success replies), and abortable asynchronous handling.
 */
package com.obnoto.windowsattclockagent.networking;

import com.obnoto.windowsattclockagent.AbortSignal;

import java.util.concurrent.CompletionStage;

public interface WebSocketRequestHandler<T, U>
{
	Class<T> getPayloadType();
	Class<U> getResultType();
	CompletionStage<U> handle(T payload, AbortSignal abortSignal);
}
