package org.mule.modules.salesforce;

import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.mule.api.callback.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each event of a subscribed channel to the flow through the source callback.
 */
public class SalesforceBayeuxMessageListener implements ClientSessionChannel.MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(SalesforceBayeuxMessageListener.class);

    private final SourceCallback callback;

    public SalesforceBayeuxMessageListener(SourceCallback callback) {
        this.callback = callback;
    }

    public void onMessage(ClientSessionChannel channel, Message message) {
        try {
            process(message.getChannel(), message.getDataAsMap());
        } catch (Exception e) {
            logger.error("Error processing streaming event of channel " + message.getChannel(), e);
        }
    }

    protected void process(String channel, Map<String, Object> data) throws Exception {
        callback.process(data);
    }
}
