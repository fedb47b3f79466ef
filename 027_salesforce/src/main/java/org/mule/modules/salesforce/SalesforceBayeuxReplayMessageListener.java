package org.mule.modules.salesforce;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.mule.api.callback.SourceCallback;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers replayable events and records, under the user name followed by the channel, the replay
 * id, arrival time and status of the last one, so that an automatic replay resumes after it.
 */
public class SalesforceBayeuxReplayMessageListener extends SalesforceBayeuxMessageListener {

    private static final Logger logger = LoggerFactory.getLogger(SalesforceBayeuxReplayMessageListener.class);

    private final ObjectStore<Serializable> objectStore;
    private final String userId;

    public SalesforceBayeuxReplayMessageListener(SourceCallback callback, ObjectStore<Serializable> objectStore, String userId) {
        super(callback);
        this.objectStore = objectStore;
        this.userId = userId;
    }

    @Override
    protected void process(String channel, Map<String, Object> data) throws Exception {
        Object event = data.get("event");
        Object replayId = event instanceof Map ? ((Map<?, ?>) event).get("replayId") : null;
        String key = userId + channel;
        if (replayId != null) {
            store(key, replayId.toString(), StreamingEventStatus.RECEIVED);
        }
        super.process(channel, data);
        if (replayId != null) {
            store(key, replayId.toString(), StreamingEventStatus.PROCESSED);
        }
    }

    private void store(String key, String replayId, StreamingEventStatus status) {
        HashMap<String, String> entry = new HashMap<String, String>();
        entry.put("replayId", replayId);
        entry.put("eventTimestamp", String.valueOf(System.currentTimeMillis()));
        entry.put("eventStatus", status.toString());
        synchronized (objectStore) {
            try {
                if (objectStore.contains(key)) {
                    objectStore.remove(key);
                }
                objectStore.store(key, entry);
            } catch (ObjectStoreException e) {
                logger.warn("Could not store the replay state of " + key, e);
            }
        }
    }
}
