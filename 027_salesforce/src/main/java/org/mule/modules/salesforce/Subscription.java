package org.mule.modules.salesforce;

import org.mule.api.callback.SourceCallback;

/**
 * A topic that a source waits on, subscribed once the session is there.
 */
public class Subscription {

    private final String topic;
    private final SourceCallback callback;
    private boolean subscribed;

    public Subscription(String topic, SourceCallback callback) {
        this.topic = topic;
        this.callback = callback;
    }

    public String getTopic() {
        return topic;
    }

    public SourceCallback getCallback() {
        return callback;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
