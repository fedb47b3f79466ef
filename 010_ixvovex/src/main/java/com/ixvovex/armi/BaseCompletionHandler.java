package com.ixvovex.armi;

/**
 * Base of the reply handlers that the generated stubs declare per method.
 */
public abstract class BaseCompletionHandler implements ICompletionHandler {
}
