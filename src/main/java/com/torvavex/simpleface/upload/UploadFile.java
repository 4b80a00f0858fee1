/*
 * A file received by a multipart parse: its original name, byte size, extension and form input
 * name, with ways to read or save its stored content.
 */
package com.torvavex.simpleface.upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface UploadFile {
	
	public void setFileName(String fileName);
	
	public String getFileName();
	
	public int getFileSize();
	
	public String getFileExtension();
	
	public String getFileInputName();
	
	public InputStream getInputStream() throws IOException;
	
	public void save(File saveDirectory) throws FileNotFoundException, IOException;
}
