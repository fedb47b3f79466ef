/*
 * Names a procedure and the ordered Identifier arguments it is called with, refusing null
 * arguments and passing the name to the shared validator.
 */
package com.ixvovex.pro.api.config;

import com.ixvovex.pro.api.parameter.Identifier;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcedureCall {

	private final String procedureName;
	private final List<Identifier> procedureArguments = new ArrayList<>();

	public ProcedureCall(String procedureName, Identifier... procedureArguments) {
		this.procedureName = procedureName;
		// The varargs are copied into this object's own list, so later changes to the caller's
		// array don't reach it; calling with no arguments gives an empty list.
		Collections.addAll(this.procedureArguments, procedureArguments);
		if (this.procedureArguments.contains(null)) {
			throw new IllegalArgumentException(
					"One or more null procedure arguments were provided");
		}
		
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("procedureName", procedureName);
		NullAndEmptyValidator.validate(values);
	}

	public String getProcedureName() {
		return this.procedureName;
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<Identifier> getProcedureArguments() {
		return this.procedureArguments;
	}

	@Override
	public String toString() {
		return "ProcedureConfig{" + "procedureName='" + this.procedureName
				+ '\'' + ", procedureArguments="
				+ Joiner.on(", ").join(this.procedureArguments) + '}';
	}
}
