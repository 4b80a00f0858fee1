/*
 * Parses a multipart/form-data servlet request body line by line, keeping text fields in a map and
 * copying each uploaded file into its own temp file. The constructor takes the input stream and
 * boundary, and acceptData must run next. acceptData reads through readLine, which leaves each
 * line's raw bytes in readBuffer and readLength for the parser to copy. Files are checked against
 * the extension list and the length cap while they are copied, and either failure deletes all temp
 * files before throwing. UploadFileImpl objects reach their content through tempFileList by index,
 * so they work only until close or cleanAllTempFile removes those files.
 */
package com.torvavex.simpleface.upload;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class FileUploadCommon extends AbstractMultipartRequest implements StreamReader {
	
	/**
	 * Byte cap for each uploaded file; zero or less means no cap.
	 */
	private int allowedMaxLength = 0;
	/**
	 * Allowed extensions without the dot; null allows any extension.
	 */
	private String[] exts = null;
	
	/**
	 * Temp files in upload order; entry i belongs to the UploadFileImpl with fileIndex i.
	 */
	private List<File> tempFileList = null;
	private List<UploadFile> uploadFileList = null;
	private Map<String, String> parameterMap = null;
	
	private String boundary;
	private ServletInputStream sis = null;
	
	public FileUploadCommon(HttpServletRequest request) {
		try {
			sis = request.getInputStream();
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		String contentType = request.getContentType();
		// Keeps everything after "boundary=", e.g. "multipart/form-data; boundary=----abc" gives
		// "----abc"; a line counts as a boundary if it contains this text.
		boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
	}

	@Override
	public void setAllowedMaxLength(int maxLength) {
		allowedMaxLength = maxLength;
	}
	
	@Override
	public void setAllowedExtension(String[] exts) {
		this.exts = exts;
	}
	
	@Override
	public void acceptData() throws IOException, MaxLengthExceededException, ExtensionExceededException {
		String lineStr = null;
		// New collections on each call, so results from an earlier call are replaced.
		parameterMap = new HashMap<String, String>();
		tempFileList = new ArrayList<File>();
		uploadFileList = new ArrayList<UploadFile>();
		
		int fileIndex = 0;
		
		while((lineStr = readLine()) != null) {
			if(lineStr.startsWith("Content-Disposition:")) {
				
				SubmitUnitInfo unitInfo = getSubmitUnitInfo(lineStr);
				// Headers whose name fits neither pattern are skipped, and the outer loop passes
				// over their body lines.
				if(unitInfo == null) continue;
				
				if(unitInfo.getType() == SubmitUnitInfo.TYPE_FIELD) {
					
					// Skips the blank line between the header and the value.
					skipLine(1);
					// Raw line bytes, CRLF included, are gathered until the boundary line, then
					// the last two bytes (the CRLF before the boundary) are dropped: value "ab"
					// read as "ab\r\n" is stored as "ab", and an empty value stays empty.
					ByteArrayOutputStream value = new ByteArrayOutputStream();
					while((lineStr = readLine()) != null && lineStr.indexOf(boundary) == -1) value.write(getReadBuffer(), 0, getReadLength());
					//去掉边界前的\r\n
					parameterMap.put(unitInfo.getFieldName(), new String(value.toByteArray(), 0, Math.max(value.size() - 2, 0)));
				}else if(unitInfo.getType() == SubmitUnitInfo.TYPE_FILE) {
					
					// Skips the Content-Type line and the blank line that follow a file header.
					skipLine(2);
					// An empty filename means the input was left blank, so no temp file or
					// UploadFile is made.
					if(!"".equals(unitInfo.getFileName())) {
						
						if(!isValidExtension(unitInfo.getFileName(), exts)) {
							cleanAllTempFile();
							throw new ExtensionExceededException();
						}
						
						File tempFile = File.createTempFile("~sf_uploadfile", ".temp");
						tempFileList.add(tempFile);
						
						DataOutputStream dos = new DataOutputStream(new FileOutputStream(tempFile));
						// Bytes this file will hold, held line breaks included, checked against
						// the cap.
						int totalReadLength = 0;
						// Line-break bytes held back from the previous read: 0, 1 for a lone CR at
						// the end of a full buffer, or 2 for CRLF.
						int heldLength = 0;
						while((lineStr = readLine()) != null) {
							if(lineStr.indexOf(boundary) != -1) break;
							
							//行尾的\r\n（读满缓冲区时末尾的\r）留到下一行再写：边界前的\r\n属于边界，不属于文件
							int writeLength = getReadLength();
							// A full buffer ended in CR and this read is the matching LF, so the
							// pair becomes a held CRLF and nothing is written yet.
							if(heldLength == 1 && getReadBuffer()[0] == '\n') {
								heldLength = 2;
								continue;
							}
							// For content "AB\r\nC", line "AB\r\n" writes "AB" and holds 2, then
							// "C\r\n" writes "\r\nC" and holds 2, and the boundary ends the loop
							// with that last CRLF dropped, giving 5 bytes.
							if(writeLength >= 2 && getReadBuffer()[writeLength - 2] == '\r' && getReadBuffer()[writeLength - 1] == '\n') writeLength -= 2;
							else if(getReadBuffer()[writeLength - 1] == '\r') writeLength -= 1;
							
							totalReadLength += heldLength + writeLength;
							// With a cap of 4, the example above fails on the second line, where
							// the total reaches 5.
							if(allowedMaxLength > 0 && totalReadLength > allowedMaxLength) {
								dos.flush();
								dos.close();
								cleanAllTempFile();
								throw new MaxLengthExceededException();
							}
							
							// The held break is written only once more file data follows it.
							if(heldLength > 0) dos.writeBytes("\r\n".substring(0, heldLength));
							dos.write(getReadBuffer(), 0, writeLength);
							heldLength = getReadLength() - writeLength;
						}
						dos.flush();
						dos.close();
						
						// dos.size() is the number of bytes written. fileIndex grows only for
						// files that are stored, so it stays in step with tempFileList.
						uploadFileList.add(new UploadFileImpl(fileIndex, unitInfo.getFieldName(), unitInfo.getFileName(), dos.size()));
						fileIndex++;
					}
				}
			}
		}
		sis.close();
	}
	
	@Override
	public List<UploadFile> getUploadFile() {
		return uploadFileList;
	}
	
	@Override
	public Map<String, String> getRequestParameterMap() {
		return parameterMap;
	}
	
	@Override
	public String getRequestParameter(String key) {
		// Null before acceptData has run and after close.
		if(parameterMap != null) return parameterMap.get(key);
		else return null;
	}
	
	/**
	 * Deletes the temp files and drops all results, so the getters return null and UploadFile
	 * streams can no longer be opened.
	 */
	public void close() {
		cleanAllTempFile();
		
		tempFileList = null;
		uploadFileList = null;
		parameterMap = null;
		sis = null;
	}
	
	/**
	 * tempFileList keeps its entries after their files are deleted, so later index lookups point
	 * to missing files.
	 */
	protected void cleanAllTempFile() {
		if(tempFileList != null && tempFileList.size() > 0) {
			for(File f : tempFileList) {
				f.delete();
			}
		}
		
		if(uploadFileList != null && uploadFileList.size() > 0) {
			uploadFileList.clear();
		}
	}
	
	/**
	 * Compares the text after the last dot, ignoring case, so "Photo.JPG" passes for {"jpg"}; a
	 * name with no dot, or only a leading dot like ".txt", fails.
	 */
	protected boolean isValidExtension(String fileName, String[] exts) {
		
		if(exts == null) {
			return true;
		}else {
			if(fileName.lastIndexOf(".") > 0) {
				String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
				for(int i=0; i<exts.length; i++) {
					if(fileExt.equalsIgnoreCase(exts[i])) {
						return true;
					}
				}
				
				return false;
			} else {
				return false;
			}
		}
		
	}
	
	/**
	 * Result of the latest readLine: a copy of its raw bytes and their count. Each call replaces
	 * them, and end of stream leaves the previous values in place.
	 */
	private byte[] readBuffer = null;
	private int readLength = -1;
	
	@Override
	public byte[] getReadBuffer() {
		return readBuffer;
	}

	@Override
	public int getReadLength() {
		return readLength;
	}

	@Override
	public SubmitUnitInfo getSubmitUnitInfo(String lineStr) {
		
		SubmitUnitInfo unitInfo = null;
		
		// The field pattern is tried first; it needs the name attribute to end the line, so a
		// header with a filename falls through to the second pattern.
		Pattern p = Pattern.compile(PARSER_FIELDNAME_EXP);
		Matcher m = p.matcher(lineStr);
		if(m.matches()) {
			unitInfo = new SubmitUnitInfo(SubmitUnitInfo.TYPE_FIELD, m.group(1), null);
		}else {
			p = Pattern.compile(PARSER_FINENAME_EXP);
			m = p.matcher(lineStr);
			if(m.matches()) {
				unitInfo = new SubmitUnitInfo(SubmitUnitInfo.TYPE_FILE, m.group(1), m.group(2));
			}
		}
		
		return unitInfo;
	}

	@Override
	public String readLine() throws IOException {
		
		// ServletInputStream.readLine reads at most BUFFER_SIZE bytes and stops after a newline,
		// so a longer line arrives in several reads.
		byte[] tempBuf = new byte[BUFFER_SIZE];
		String lineStr = null;
		
		int len = sis.readLine(tempBuf, 0, tempBuf.length);
		if(len > -1) {
			// The string drops the last two bytes. It is used only for header matching and
			// boundary tests; body copying uses readBuffer.
			if(len >= 2) {
				//去掉行尾的\r\n
				lineStr = new String(tempBuf, 0, len - 2);
			}else {
				lineStr = new String(tempBuf, 0, len);
			}
			
			readLength = len;
			readBuffer = new byte[len];
			System.arraycopy(tempBuf, 0, readBuffer, 0, len);
		}
		
		return lineStr;
	}

	@Override
	public void skipLine(int line) {
		// An IOException is printed and the remaining lines are still read.
		while(line-- > 0) {
			try {
				readLine();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Read view of one uploaded file, tied to its temp file by fileIndex.
	 */
	private class UploadFileImpl implements UploadFile {

		private int fileIndex;
		private String fileInputName;
		private String fileName;
		private int fileSize;
		
		public UploadFileImpl(int fileIndex, String fileInputName, String fileName, int fileSize) {
			this.fileIndex = fileIndex;
			this.fileInputName = fileInputName;
			this.fileName = fileName;
			this.fileSize = fileSize;
		}
		
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		
		@Override
		public String getFileName() {
			return fileName;
		}

		@Override
		public int getFileSize() {
			return fileSize;
		}

		@Override
		public String getFileExtension() {
			// Keeps the dot: "a.tar.gz" gives ".gz", and a name with no dot gives an empty string.
			return fileName.lastIndexOf(".") > -1 ? fileName.substring(fileName.lastIndexOf(".")) : "";
		}

		@Override
		public String getFileInputName() {
			return fileInputName;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(tempFileList.get(fileIndex));
		}

		@Override
		public void save(File saveDirectory) throws FileNotFoundException, IOException {
			try {
				// Writes to saveDirectory under fileName, which setFileName can change first; an
				// existing file with that name is overwritten.
				copyFile(tempFileList.get(fileIndex), new File(saveDirectory, fileName));
			}catch (FileNotFoundException e) {
				throw new FileNotFoundException();
			}catch (IOException e) {
				throw new IOException();
			}
		}
		
		void copyFile(File srcFile, File destFile) throws FileNotFoundException, IOException {
			byte[] buf = new byte[10240];
			int len = -1;
			
			DataInputStream dis = new DataInputStream(new FileInputStream(srcFile));
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(destFile));
			
			while((len = dis.read(buf, 0, buf.length)) != -1) {
				dos.write(buf, 0, len);
			}
			
			dos.flush();
			dos.close();
			dis.close();
		}
	}
	
	/**
	 * Runs close when the object is garbage collected, deleting any remaining temp files.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		
		close();
	}
}
