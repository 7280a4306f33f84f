/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException,
 * so it can be thrown without being declared.
 */
package com.melritra.audioic;

class AudioMessagerRunningException extends RuntimeException {
	
	private static final long serialVersionUID = -7356731940215333569L;
	
	public AudioMessagerRunningException() {
		super();
	}
	
	public AudioMessagerRunningException(String detailMessage) {
		super(detailMessage);
	}
	
	public AudioMessagerRunningException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public AudioMessagerRunningException(Throwable throwable) {
		super(throwable);
	}
	
}
