/*
 * Reads a whole file as bytes or as text and writes text to a file, both using
 * StaticVariables.FILE_ENCODING. Reports are written with saveToFile and read back for upload with
 * readFileToString.
 */
package com.torrofen;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class Utils {
	
	static byte[] readFileToBytes(File file) throws FileNotFoundException, IOException {
		InputStream is = new FileInputStream(file);
		long length = file.length();
		// The buffer is sized once from file.length().
		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead;
		// read can return fewer bytes than asked, so offset keeps growing until the buffer is full
		// or read returns -1; if the file shrank, the leftover bytes stay zero.
		while ((offset < bytes.length) && ((numRead=is.read(bytes, offset, bytes.length-offset)) >= 0)) {
		    offset += numRead;
		}
		is.close();
		return bytes;
	}
	
	static String readFileToString(File file) throws FileNotFoundException, IOException, UnsupportedEncodingException {
		byte[] bytes = readFileToBytes(file);
		return new String(bytes, StaticVariables.FILE_ENCODING);
	}
	
	static void saveToFile(String text, File file) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		// FileOutputStream replaces any existing contents of the file.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StaticVariables.FILE_ENCODING));
    	writer.write(text);
    	writer.flush();
    	writer.close();
	}

}
