/*
 * Forwards device detection content to the listener set on the emitter; with no listener set, emit
 * does nothing.
 */
package com.belnozo.model.data.events;

import com.belnozo.model.data.eventContent.DeviceDetectionEventContent;

public class DeviceDetectionEventEmitter extends AladdinEventEmitter<DeviceDetectionEventContent> {
    @Override
    public void emit(DeviceDetectionEventContent detectionEventContent) {
        if (listener != null) {
            listener.onEvent(detectionEventContent);
        }
    }
}
