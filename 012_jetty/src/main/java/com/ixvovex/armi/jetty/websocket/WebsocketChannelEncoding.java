/*
 * Names the two encodings a websocket channel can use: JSON text or binary.
 */
package com.ixvovex.armi.jetty.websocket;

public enum WebsocketChannelEncoding {
	JSON,
	BINARY
}
