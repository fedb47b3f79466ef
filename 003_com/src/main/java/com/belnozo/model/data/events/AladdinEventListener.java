/*
 * Callback that gets each event content an emitter passes on.
 */
package com.belnozo.model.data.events;

import com.belnozo.model.data.eventContent.IEventContent;

public interface AladdinEventListener<T extends IEventContent> {

    void onEvent(T t);
}
