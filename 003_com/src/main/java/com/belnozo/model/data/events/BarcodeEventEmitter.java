/*
 * Forwards barcode content to the listener set on the emitter; with no listener set, the content
 * is dropped.
 */
package com.belnozo.model.data.events;

import com.belnozo.model.data.eventContent.BarcodeEventContent;

public class BarcodeEventEmitter extends AladdinEventEmitter<BarcodeEventContent> {
    @Override
    public void emit(BarcodeEventContent barcode) {
        if (this.listener != null) {
            listener.onEvent(barcode);
        }
    }
}
