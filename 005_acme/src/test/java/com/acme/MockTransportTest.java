package com.acme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class MockTransportTest {

  @Test
  void messageSentThroughSessionReachesSendMessage() throws Exception {
    Properties props = new Properties();
    props.setProperty("mail.transport.protocol", "mock");
    Session session = Session.getInstance(props);
    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress("from@example.org"));
    message.setRecipient(Message.RecipientType.TO, new InternetAddress("to@example.org"));
    message.setSubject("Hello");
    message.setText("Body");

    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured, true));
    try {
      Transport transport = session.getTransport();
      transport.sendMessage(message, message.getAllRecipients());
    } finally {
      System.setErr(err);
    }
    assertEquals("Sending message", captured.toString().trim());
  }
}
