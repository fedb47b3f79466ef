/*
 * Base for typed emitters: it holds one optional listener, which each subclass's emit calls with
 * its content.
 */
package com.belnozo.model.data.events;

import com.belnozo.model.data.eventContent.IEventContent;

public abstract class AladdinEventEmitter<T extends IEventContent> {

    protected AladdinEventListener listener;

    public void setEventListener(AladdinEventListener listener) {
        this.listener = listener;
    }

    public abstract void emit(T t);
}
