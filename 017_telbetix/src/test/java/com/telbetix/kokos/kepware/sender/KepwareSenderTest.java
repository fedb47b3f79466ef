package com.telbetix.kokos.kepware.sender;

import static org.junit.jupiter.api.Assertions.*;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.telbetix.kokos.sdk.events.model.SenderConfiguration;
import com.telbetix.kokos.sdk.events.model.Sub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import local.stubs.iotgateway.IotGatewayStandIn;
import org.junit.jupiter.api.Test;

/**
 * Needs a RabbitMQ broker on 127.0.0.1:5672 (guest/guest), or the one named by RABBITMQ_URI.
 */
class KepwareSenderTest {

    @Test
    void brokerCommandsBecomeGatewayReadsAndWrites() throws Exception {
        IotGatewayStandIn gateway = new IotGatewayStandIn(0, "/iotgateway/read", "/iotgateway/write");
        gateway.start();
        String senderId = "kepware-test-" + UUID.randomUUID();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(System.getenv().getOrDefault("RABBITMQ_URI", "amqp://guest:guest@127.0.0.1:5672"));
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();

            SenderConfiguration cfg = new SenderConfiguration();
            cfg.getSenderCfg().put("Indirizzo", "127.0.0.1");
            cfg.getSenderCfg().put("PortaOut", String.valueOf(gateway.getPort()));
            Sub sub = new Sub();
            sub.setId("LINE1");
            sub.setSubCfg(new ArrayList<>(List.of(
                    new HashMap<>(Map.of("Name", "C_TEMP", "Ind", "Line1.Temp")),
                    new HashMap<>(Map.of("Name", "C_SET", "Ind", "Line1.Setpoint")))));
            cfg.getSubs().add(sub);
            KepwareSender sender = new KepwareSender(senderId);
            sender.setSenderConfiguration(cfg);
            sender.start(channel);

            // a command for an unknown sub does nothing; the next one is handled after it
            publish(channel, senderId, "{\"source\":\"LINE9\",\"dataTable\":{\"C_SET\":\"7\"}}");
            // an unknown name is skipped, the rest of the command still runs
            publish(channel, senderId, "{\"source\":\"LINE1\",\"dataTable\":{\"C_NONE\":\"1\",\"C_SET\":\"42\"}}");
            waitFor(() -> "42".equals(gateway.get("Line1.Setpoint")));
            assertNull(gateway.get("C_NONE"));
            // a null value is skipped, the rest of the command still runs
            publish(channel, senderId, "{\"source\":\"LINE1\",\"dataTable\":{\"C_TEMP\":null,\"C_SET\":\"43\"}}");
            waitFor(() -> "43".equals(gateway.get("Line1.Setpoint")));
            assertNull(gateway.get("Line1.Temp"));

            gateway.put("Line1.Temp", 20.5);
            publish(channel, senderId, "{\"source\":\"LINE1\",\"dataTable\":{\"C_TEMP\":\"*READ\"}}");
            waitFor(() -> gateway.getReadIds().contains("Line1.Temp"));
            assertEquals(List.of("Line1.Temp"), gateway.getReadIds());

            channel.queueDelete(senderId);
        } finally {
            gateway.stop();
        }
    }

    private static void publish(Channel channel, String queue, String body) throws Exception {
        channel.basicPublish("", queue, null, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
