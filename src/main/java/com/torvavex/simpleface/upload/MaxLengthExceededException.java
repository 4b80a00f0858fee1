/*
 * Checked exception thrown by acceptData when a file passes the per-file byte cap, after all temp
 * files are deleted.
 */
package com.torvavex.simpleface.upload;

public class MaxLengthExceededException extends Exception {

	private static final long serialVersionUID = -507594083472987566L;

	public MaxLengthExceededException() {
		super("The maximum of upload file has been exceeded allowed!");
	}
	
	public MaxLengthExceededException(String msg) {
		super(msg);
	}
}
