/*
 * Serves a plain-text POST endpoint on embedded Jetty. The endpoint applies optional size and
 * extension limits from system properties, parses the upload, echoes the text fields, and saves
 * each file into a directory. A limit failure becomes a 400 response carrying the exception
 * message, and the parser is closed on every path.
 */
package com.torvavex.simpleface.upload.example;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.torvavex.simpleface.upload.ExtensionExceededException;
import com.torvavex.simpleface.upload.FileUploadCommon;
import com.torvavex.simpleface.upload.MaxLengthExceededException;
import com.torvavex.simpleface.upload.UploadFile;

/**
 * A servlet that reads an upload with FileUploadCommon, served at /upload on embedded Jetty, which plays the host.
 * System properties: port (8080), dir (uploads), maxLength (bytes), exts (e.g. txt,png).
 */
public class UploadExample extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		FileUploadCommon upload = new FileUploadCommon(request);
		try {
			// A value that is not a number throws NumberFormatException, which the catch below
			// does not handle.
			if(System.getProperty("maxLength") != null) upload.setAllowedMaxLength(Integer.parseInt(System.getProperty("maxLength")));
			// Extensions are given without dots, for example "txt,png", matching how the tests
			// call setAllowedExtension.
			if(System.getProperty("exts") != null) upload.setAllowedExtension(System.getProperty("exts").split(","));
			upload.acceptData();
			
			File dir = new File(System.getProperty("dir", "uploads"));
			// Creates the target directory and any missing parents before the files are saved into
			// it.
			dir.mkdirs();
			for(Map.Entry<String, String> e : upload.getRequestParameterMap().entrySet()) {
				out.println(e.getKey() + "=" + e.getValue());
			}
			for(UploadFile f : upload.getUploadFile()) {
				f.save(dir);
				out.println(f.getFileInputName() + " " + f.getFileName() + " " + f.getFileSize());
			}
		}catch (MaxLengthExceededException | ExtensionExceededException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			out.println(e.getMessage());
		}finally {
			// Runs after success and after failure alike, so the parser's temporary files are
			// released.
			upload.close();
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(Integer.getInteger("port", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(UploadExample.class, "/upload");
		server.setHandler(context);
		server.start();
		// Blocks the main thread until the server stops.
		server.join();
	}
}
