/*
 * Represents a boolean that may also be undefined, held as an int state of 1, 0 or -1, with three
 * shared instances for those states. Callers either check isDefined before calling
 * getBooleanValue(), which throws when the value is undefined, or pass a default to the overloaded
 * variant.
 */
package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Tristate implements IsSerializable {

	// ------------- Public Constants ------------------
	public static final int FALSE_STATE		= 0;
	public static final int TRUE_STATE		= 1;
	public static final int UNDEFINED_STATE	= -1;

	// ------------- Static Constants ------------------
	public static Tristate FALSE	= new Tristate(FALSE_STATE);
	public static Tristate TRUE		= new Tristate(TRUE_STATE);
	public static Tristate UNDEFINED = new Tristate(UNDEFINED_STATE);

	// ------------- Variables ------------------
	private int state;

	// ------------- Constructor ------------------
	public Tristate() {
	}

	/**
	 * Only the three static instances are built with an explicit state. The public no-argument
	 * constructor leaves state at 0, which reads as false.
	 */
	private Tristate(int state) {
		this.state = state;
	}

	// ------------- Public Methods ------------------

	public boolean isDefined() {
		// The boxed value unboxes for the comparison with an int, so this is a plain numeric
		// check.
		return Integer.valueOf(state) != UNDEFINED_STATE;
	}

	public boolean getBooleanValue() {
		if( state == UNDEFINED_STATE) {
			throw new RuntimeException("Undefined Value.");
		} else {
			return (state == TRUE_STATE);
		}
	}

	/* Returns a boolean and if the Tristate is not defined the default is returned. */
	public boolean getBooleanValue(boolean defaultValue) {
		if( state == UNDEFINED_STATE) {
			return defaultValue;
		} else {
			return (state == TRUE_STATE);
		}
	}
	
	// ------------- Methods ------------------

	public int getState() {
		return state;
	}
	
	public String toString() {
	    String stringValue = "undefined";
        if( state != UNDEFINED_STATE) {
            stringValue = String.valueOf(state == TRUE_STATE);
        }
        return stringValue;
	}
}
