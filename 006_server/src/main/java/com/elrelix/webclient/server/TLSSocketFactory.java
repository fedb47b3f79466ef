package com.elrelix.webclient.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An https socket factory that builds its sockets from the given TLS context and lets them speak
 * TLS 1.2 and newer only, whatever older protocols the JVM would still enable.
 */
@SuppressWarnings("deprecation")
public class TLSSocketFactory extends SSLSocketFactory {

	public TLSSocketFactory(SSLContext sslContext) {
		super(sslContext);
	}

	@Override
	protected void prepareSocket(SSLSocket socket) throws IOException {
		List<String> protocols = new ArrayList<String>();
		for (String protocol : socket.getSupportedProtocols()) {
			if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) {
				protocols.add(protocol);
			}
		}
		if (!protocols.isEmpty()) {
			socket.setEnabledProtocols(protocols.toArray(new String[0]));
		}
	}
}
