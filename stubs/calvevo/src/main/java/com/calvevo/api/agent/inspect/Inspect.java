/* Stand-in for the Calvevo Java agent API (not served by any registry): only the members the 024_server inspect template calls. */
package com.calvevo.api.agent.inspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose methods the agent merges into the class of the same name. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Inspect {
}
