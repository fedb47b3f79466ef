/*
 * Declares a class with no members that implements Serializable.
 */
package com.quaneria.jetty.session;

import java.io.Serializable;

public class SessionDataWrapper implements Serializable {

}//SessionDataWrapper
