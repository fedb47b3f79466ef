package com.ixvovex.pro.api.config;

import java.util.Map;

/**
 * Checks named constructor arguments of the config classes, in map order: a null value, or an
 * empty string, is refused with the argument's name.
 */
class NullAndEmptyValidator {

	static void validate(Map<String, Object> values) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (entry.getValue() == null) {
				throw new IllegalArgumentException(entry.getKey() + " cannot be null");
			}
			if (entry.getValue() instanceof String && ((String) entry.getValue()).isEmpty()) {
				throw new IllegalArgumentException(entry.getKey() + " cannot be empty");
			}
		}
	}
}
