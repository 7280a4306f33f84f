/*
 * Unchecked exception with the four usual constructors, each passing its message and cause to
 * RuntimeException unchanged.
 */
package com.melritra.audioic;

class BlockRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = -9055820735752358298L;

	public BlockRuntimeException() {
		super();
	}
	
	public BlockRuntimeException(String detailMessage) {
		super(detailMessage);
	}
	
	public BlockRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public BlockRuntimeException(Throwable throwable) {
		super(throwable);
	}
	
}
