/*
 * Tests FileUploadCommon by building multipart/form-data bodies in memory and passing them in
 * through a proxied HttpServletRequest. Each test follows the same order: build a parser with
 * upload(...), call acceptData(), read the parsed fields and files, then call close(). The tests
 * check text fields, byte-exact file content, the size and extension limits, and the removal of
 * temporary files. tempFiles() takes a snapshot of the system temp directory, so a test can
 * compare the file names present before and after a parse.
 */
package com.torvavex.simpleface.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUploadCommonTest {

	/**
	 * The body writer and the Content-Type answer from the proxy both use this one value, so the
	 * parser can find the part delimiters.
	 */
	private static final String BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Parts as triples: input name, file name (null for a text field), content (String or byte[]). */
	private static FileUploadCommon upload(Object... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Parts are read in steps of three, so the argument count must be a multiple of three.
		for(int i=0; i<parts.length; i+=3) {
			String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"";
			if(parts[i + 1] != null) head += "; filename=\"" + parts[i + 1] + "\"\r\nContent-Type: application/octet-stream";
			body.write((head + "\r\n\r\n").getBytes("UTF-8"));
			body.write(parts[i + 2] instanceof byte[] ? (byte[]) parts[i + 2] : ((String) parts[i + 2]).getBytes("UTF-8"));
			// This CRLF belongs to the next delimiter and is not part of the content, which is why
			// "abc\n" is expected to be 4 bytes.
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		
		final ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
		final ServletInputStream sis = new ServletInputStream() {
			public int read() { return in.read(); }
			// Reports the stream as finished once every byte of the body has been read.
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener listener) {}
		};
		// Any method other than getInputStream gets the Content-Type string back, and that string
		// carries the boundary.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(FileUploadCommonTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getInputStream".equals(method.getName()) ? sis : "multipart/form-data; boundary=" + BOUNDARY);
		return new FileUploadCommon(request);
	}

	private static Set<String> tempFiles() {
		// Keeps only names starting with "~sf_uploadfile", which the tests treat as the parser's
		// temporary files.
		return new HashSet<String>(Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("~sf_uploadfile"))));
	}

	@Test
	public void textFieldsGoIntoParameterMap() throws Exception {
		// The embedded CRLF and LF and the 9000 'y' characters check that a field value is kept
		// whole and not split at line ends.
		String note = "one\r\ntwo\n" + new String(new char[9000]).replace('\0', 'y');
		FileUploadCommon upload = upload("title", null, "hello", "empty", null, "", "note", null, note);
		upload.acceptData();
		
		assertEquals("hello", upload.getRequestParameter("title"));
		assertEquals("", upload.getRequestParameter("empty"));
		assertEquals(note, upload.getRequestParameter("note"));
		assertEquals(3, upload.getRequestParameterMap().size());
		assertTrue(upload.getUploadFile().isEmpty());
	}

	@Test
	public void filesAreReadAndSavedByteForByte() throws Exception {
		byte[] data = new byte[3000];
		new Random(7).nextBytes(data);
		// Lone and paired CR and LF bytes, including a CRLF in the last two bytes just before the
		// delimiter, must survive as content.
		data[10] = '\r';
		data[20] = '\n';
		data[30] = '\r';
		data[31] = '\n';
		data[2998] = '\r';
		data[2999] = '\n';
		// The file names cover a Windows path ("b.bin" expected), a slash path ("a.txt" expected)
		// and a name with no dot, which gives an empty extension.
		FileUploadCommon upload = upload("bin", "C:\\Users\\me\\b.bin", data, "none", "", "", "text", "docs/a.txt", "abc\n", "long", "long", new byte[8191]);
		upload.acceptData();
		
		List<UploadFile> files = upload.getUploadFile();
		assertEquals(3, files.size());
		UploadFile bin = files.get(0);
		assertEquals("bin", bin.getFileInputName());
		assertEquals("b.bin", bin.getFileName());
		assertEquals(".bin", bin.getFileExtension());
		assertEquals(3000, bin.getFileSize());
		File dir = tmp.newFolder();
		// Content is read back two ways, through getInputStream and through save, and each result
		// is compared with the original bytes.
		Files.copy(bin.getInputStream(), new File(dir, "stream").toPath());
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "stream").toPath()));
		// save writes under the current file name, so renaming first sets the target "copy.bin".
		bin.setFileName("copy.bin");
		bin.save(dir);
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "copy.bin").toPath()));
		assertEquals("text a.txt 4", files.get(1).getFileInputName() + " " + files.get(1).getFileName() + " " + files.get(1).getFileSize());
		assertEquals(8191, files.get(2).getFileSize());
		assertEquals("", files.get(2).getFileExtension());
		upload.close();
	}

	@Test
	public void sizeLimitAllowsExactlyTheLimitAndRemovesTempFilesBeyondIt() throws Exception {
		// "ab\r\ncd" is exactly 6 bytes, equal to the limit, so it is accepted.
		FileUploadCommon upload = upload("file", "a.txt", "ab\r\ncd");
		upload.setAllowedMaxLength(6);
		upload.acceptData();
		assertEquals(6, upload.getUploadFile().get(0).getFileSize());
		upload.close();
		
		Set<String> before = tempFiles();
		// The second file is 7 bytes and exceeds the limit. The first file has already been stored
		// by then, so the set comparison checks that failure also removes it.
		upload = upload("first", "a.txt", "ab", "file", "b.txt", "ab\r\ncde");
		upload.setAllowedMaxLength(6);
		try {
			upload.acceptData();
			fail("7 bytes passed a limit of 6");
		}catch (MaxLengthExceededException e) {
			assertEquals(before, tempFiles());
		}
	}

	@Test
	public void extensionListRefusesOtherAndMissingExtensions() throws Exception {
		// An upper-case ".TXT" passes the lower-case list, so the test expects the extension match
		// to ignore case.
		FileUploadCommon upload = upload("file", "a.TXT", "abc");
		upload.setAllowedExtension(new String[] {"png", "txt"});
		upload.acceptData();
		assertEquals(1, upload.getUploadFile().size());
		upload.close();
		
		// Both a different extension and a name with no extension must be refused.
		for(String name : new String[] {"b.bin", "noext"}) {
			upload = upload("file", name, "abc");
			upload.setAllowedExtension(new String[] {"png", "txt"});
			try {
				upload.acceptData();
				fail(name + " passed");
			}catch (ExtensionExceededException e) {
			}
		}
	}

	@Test
	public void closeDeletesTemporaryFiles() throws Exception {
		Set<String> before = tempFiles();
		FileUploadCommon upload = upload("file", "a.txt", "abc");
		upload.acceptData();
		// A single uploaded file is expected to add exactly one temporary file.
		assertEquals(before.size() + 1, tempFiles().size());
		
		upload.close();
		assertEquals(before, tempFiles());
	}
}
