/*
 * Checked exception thrown by acceptData when an uploaded file's extension is not allowed, after
 * all temp files are deleted.
 */
package com.torvavex.simpleface.upload;

public class ExtensionExceededException extends Exception {

	private static final long serialVersionUID = -6349460065341018802L;

	public ExtensionExceededException() {
		super("The extension of the upload file has been exceeded allowed!");
	}
	
	public ExtensionExceededException(String msg) {
		super(msg);
	}
}
