/*
 * Contract for a multipart request parser: set the length and extension limits, call acceptData to
 * parse, then read files and parameters, and finally delete the temp files.
 */
package com.torvavex.simpleface.upload;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class AbstractMultipartRequest {
	
	protected abstract void setAllowedMaxLength(int maxLength);
	
	protected abstract void setAllowedExtension(String[] exts);
	
	protected abstract void acceptData()
			throws IOException, MaxLengthExceededException, ExtensionExceededException;
	
	protected abstract List<UploadFile> getUploadFile();
	
	public abstract Map<String, String> getRequestParameterMap();
	
	protected abstract String getRequestParameter(String key);
	
	protected abstract void cleanAllTempFile();
}
