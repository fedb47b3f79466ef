package com.telbetix.kokos.sdk.events.sender;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.telbetix.kokos.sdk.events.model.SenderConfiguration;
import com.telbetix.kokos.sdk.events.model.TelbetixCommand;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the senders: a RabbitMQ consumer of the queue named after the sender id. Each message
 * body is read as a JSON {@link TelbetixCommand} and handed to {@link #handleDelivery}.
 */
public abstract class KokosSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(KokosSender.class);

    private final String senderId;
    private SenderConfiguration senderConfiguration = new SenderConfiguration();

    public KokosSender(String senderId) {
        this.senderId = senderId;
    }

    public SenderConfiguration getSenderConfiguration() {
        return senderConfiguration;
    }

    public void setSenderConfiguration(SenderConfiguration senderConfiguration) {
        this.senderConfiguration = senderConfiguration;
    }

    /** Called for each command taken from the sender's queue. */
    public abstract void handleDelivery(TelbetixCommand message, String consumerTag, Envelope envelope, AMQP.BasicProperties properties);

    /**
     * Declares the sender's queue (durable, named after the sender id) and starts consuming it.
     * A body that is not a command is logged and dropped. Returns the consumer tag.
     */
    public String start(Channel channel) throws IOException {
        channel.queueDeclare(senderId, true, false, false, null);
        return channel.basicConsume(senderId, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                TelbetixCommand command;
                try {
                    command = ObjectMapperWrapper.getReader().readValue(body, TelbetixCommand.class);
                } catch (IOException e) {
                    LOGGER.error("Sender {}: message is not a command: {}", senderId, e.getMessage());
                    return;
                }
                try {
                    KokosSender.this.handleDelivery(command, consumerTag, envelope, properties);
                } catch (RuntimeException e) {
                    LOGGER.error("Sender {}: command from {} failed", senderId, command.getSource(), e);
                }
            }
        });
    }

    /**
     * Runs a sender: arguments are the sender class, the sender id (also the queue name), the JSON
     * configuration file and the broker URI (default amqp://guest:guest@127.0.0.1:5672).
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Arguments: <sender class> <sender id> <config.json> [amqp uri]");
            System.exit(2);
        }
        KokosSender sender = (KokosSender) Class.forName(args[0]).getConstructor(String.class).newInstance(args[1]);
        sender.setSenderConfiguration(SenderConfiguration.load(Path.of(args[2])));
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(args.length > 3 ? args[3] : "amqp://guest:guest@127.0.0.1:5672");
        Connection connection = factory.newConnection("sender-" + args[1]);
        sender.start(connection.createChannel());
        LOGGER.info("Sender {} consuming queue {}", args[1], args[1]);
    }
}
