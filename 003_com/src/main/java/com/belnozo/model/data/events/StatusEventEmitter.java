/*
 * Forwards status content to the listener set on the emitter; with no listener set, the content is
 * dropped.
 */
package com.belnozo.model.data.events;

import com.belnozo.model.data.eventContent.StatusEventContent;

public class StatusEventEmitter extends AladdinEventEmitter<StatusEventContent> {

    @Override
    public void emit(StatusEventContent status) {
        if (this.listener != null) {
            listener.onEvent(status);
        }
    }
}
