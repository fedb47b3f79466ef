package com.telbetix.iotspi.kepman.exception;

/**
 * The Class KepwareException.
 */
public class KepwareException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new kepware exception.
	 *
	 * @param msg the msg
	 * @param err the err
	 */
	public KepwareException(String msg,Throwable err){
		// The cause is kept, so callers can reach the underlying failure through getCause.
		super(msg,err);
	}
}
