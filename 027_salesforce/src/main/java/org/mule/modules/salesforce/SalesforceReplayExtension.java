package org.mule.modules.salesforce;

import java.util.Map;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;

/**
 * Bayeux extension that tells the server, on each subscribe, from which replay id a channel
 * starts (-1 new events only, -2 all stored events, else after that id).
 */
public class SalesforceReplayExtension implements ClientSession.Extension {

    private static final String EXTENSION_NAME = "replay";

    private final Map<String, Long> dataMap;

    public SalesforceReplayExtension(Map<String, Long> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<String, Long> getDataMap() {
        return dataMap;
    }

    @Override
    public boolean sendMeta(ClientSession session, Message.Mutable message) {
        if (Channel.META_HANDSHAKE.equals(message.getChannel())) {
            message.getExt(true).put(EXTENSION_NAME, Boolean.TRUE);
        } else if (Channel.META_SUBSCRIBE.equals(message.getChannel())) {
            Object subscription = message.get(Message.SUBSCRIPTION_FIELD);
            if (subscription != null && dataMap.containsKey(subscription.toString())) {
                message.getExt(true).put(EXTENSION_NAME, java.util.Collections.singletonMap(subscription.toString(), dataMap.get(subscription.toString())));
            }
        }
        return true;
    }
}
