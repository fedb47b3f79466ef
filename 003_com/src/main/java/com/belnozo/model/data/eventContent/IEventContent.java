package com.belnozo.model.data.eventContent;

/**
 * Marker interface to identify event contents.
 */
public interface IEventContent {
}
