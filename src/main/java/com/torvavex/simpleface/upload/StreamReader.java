/*
 * Line-reader contract for multipart parsing: readLine returns a line as text and exposes its raw
 * bytes through getReadBuffer and getReadLength, while getSubmitUnitInfo turns a
 * Content-Disposition line into a field or file descriptor.
 */
package com.torvavex.simpleface.upload;

import java.io.IOException;

public interface StreamReader {
	
	public static final int BUFFER_SIZE = 8192;
	/**
	 * A name must begin with a letter, _ or $ and end with a word character, so it has at least
	 * two characters; a one-letter name such as "a" matches neither pattern.
	 */
	public static final String PARSER_FIELDNAME_EXP = ".+\\sname=\"([A-Za-z_$]+[\\w$\\.]*\\w+)\"$";
	public static final String PARSER_FINENAME_EXP = ".+\\sname=\"([A-Za-z_$]+[\\w$\\.]*\\w+)\";\\sfilename=\"(.*)\"$";
	
	public byte[] getReadBuffer();
	
	public int getReadLength();
	
	public String readLine() throws IOException;
	
	public void skipLine(int lines);
	
	public SubmitUnitInfo getSubmitUnitInfo(String lineStr);
	
	public static class SubmitUnitInfo {
		public static final int TYPE_FIELD = 1;
		public static final int TYPE_FILE = 2;
		
		private int type;
		private String fieldName;
		private String fileName;
		
		public SubmitUnitInfo() {}
		
		public SubmitUnitInfo(int type, String fieldName, String fileName) {
			this.type = type;
			this.fieldName = fieldName;
			this.fileName = fileName;
		}
		
		public int getType() {
			return type;
		}
		
		public String getFieldName() {
			return fieldName;
		}
		
		/**
		 * Strips any client path up to the last \ or /, e.g. "C:\docs\a.txt" gives "a.txt", and
		 * stores the result.
		 */
		public String getFileName() {
			if(fileName.indexOf("\\") > -1 || fileName.indexOf("/") > -1) {
				fileName = fileName.substring(Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/")) + 1);
			}
			
			return fileName;
		}
	}
}
