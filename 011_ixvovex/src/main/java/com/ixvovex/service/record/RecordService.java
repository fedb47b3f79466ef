/*
 * Hands out typed maps by field name; commit persists their staged changes.
 */
package com.ixvovex.service.record;

import java.util.Map;

public interface RecordService
{

	public <K, V> Map<K, V> getMap(String field, Class<? extends V> valueType);

	public void close();

	public void commit();
}
