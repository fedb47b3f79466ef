/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a Java member that page JavaScript may call. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface JsAccessible {
}
