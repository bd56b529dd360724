/*
 * Writes a multipart/form-data body into an OutputStream, which is a ByteArrayOutputStream by
 * default. Each setParameter call adds one file part: a boundary, a Content-Disposition header
 * with the field and file names, a Content-Type guessed from the extension, a blank line and the
 * raw bytes. finish appends the closing boundary. The boundary is fixed, so the request's
 * Content-Type header must be built from getBoundary.
 */
package com.elvaza.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartMessage {
	
	OutputStream os;
	private static String boundary = "---------------------------gc0p4Jq0M2Yt08jU534c0p";
	
	public MultipartMessage() {
		this(new ByteArrayOutputStream());
	}
	
	public MultipartMessage(OutputStream os) {
		this.os = os;
	}
	
	
	//for creating Content-Type header
	public static String getBoundary() {
		return boundary;
	}
	
	/**
	 * A delimiter is two dashes plus the boundary; the line break after it comes from writeName.
	 */
	private void boundary() throws IOException {
		write("--");
		write(boundary);
	}
	
	public void finish() throws IOException {
		boundary();
		// The closing delimiter adds two more dashes and a CRLF after the boundary.
		writeln("--");
	}
	
	protected void write(char c) throws IOException {
		os.write(c);
	}
	
	protected void write(String s) throws IOException {
		os.write(s.getBytes());
	}
	
	protected void newline() throws IOException {
		write("\r\n");
	}
	
	protected void writeln(String s) throws IOException {
		write(s);
		newline();
	}
	
	private void writeName(String name) throws IOException {
		newline();
		write("Content-Disposition: form-data; name=\"");
		write(name);
		write('"');
	}
	
	public void setParameter(String name, String filename, InputStream is, UploadProgressListener listener) throws IOException {
		boundary();
		writeName(name);
		write("; filename=\"");
		write(filename);
		write('"');
		newline();
		write("Content-Type: ");
		String type = guessContentType(filename);
		writeln(type);
		newline();
		pipe(is, os, listener);
		newline();
	}
	
	//копирует поток, сообщая listener'у число уже переданных байт
	private static void pipe(InputStream wait_input, OutputStream wait_out, UploadProgressListener listener) throws IOException
	{
		// The input's lock is held for the whole copy. Each chunk is written before the listener
		// hears the total of the earlier chunks, so a 120000-byte input reports 0, 50000 and
		// 100000.
		byte[] buf = new byte[50000];
		synchronized (wait_input) {
			int n;
			int s = 0;
			while((n = wait_input.read(buf, 0, buf.length)) >= 0) {
				wait_out.write(buf, 0, n);
				if(listener != null)
					listener.publishProgress(s);
				s += n;
			}
		}
		wait_out.flush();
	}
	
	private String guessContentType(String filename) {
		// Only the lower-cased suffix is checked: "PHOTO.JPG" gives image/jpeg, and anything
		// unmatched gives application/octet-stream.
		filename = filename.toLowerCase();
		if(filename.endsWith("jpg") || filename.endsWith("jpeg"))
			return "image/jpeg";
		if(filename.endsWith("png"))
			return "image/png";
		if(filename.endsWith("gif"))
			return "image/gif";
		if(filename.endsWith("3gp"))
			return "video/3gp";
		if(filename.endsWith("mp3"))
			return "audio/mpeg";
		if(filename.endsWith("mp4"))
			return "video/mp4";
		return "application/octet-stream";
	}
}
