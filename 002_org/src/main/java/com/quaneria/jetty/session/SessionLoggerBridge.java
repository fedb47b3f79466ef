/*
 * Declares a class with no fields, constructors or methods.
 */
package com.quaneria.jetty.session;

public class SessionLoggerBridge {

}//SessionLoggerBridge
