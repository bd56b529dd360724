package com.elvaza.utils;

import java.io.OutputStream;

/**
 * Drops the bytes written to it and only counts them.
 */
public class ByteCountingOutputStream extends OutputStream {
	private long count = 0;

	@Override
	public void write(int b) {
		count++;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		count += len;
	}

	public long size() {
		return count;
	}
}
