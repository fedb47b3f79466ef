/*
 * Jakarta Mail transport that delivers nothing: each send only prints a fixed line to standard
 * error.
 */
package com.acme;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.URLName;

public class MockTransport extends Transport {
	public MockTransport(Session session, URLName url) {
		super(session, url);
	}

	@Override
	public void sendMessage(Message message, Address[] addresses) throws MessagingException {
		// The message and addresses are never read, so recipients get nothing.
		System.err.println("Sending message");
	}
}
