package com.zaldetor.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	/**
	 * Reads the whole stream into a byte array stream.
	 * @param is the stream to read
	 * @return the bytes read
	 * @throws IOException when the stream can't be read
	 */
	public static ByteArrayOutputStream inputStreamToByteArrayOutputStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is read in 4096-byte chunks. The output grows as needed, so the input length
		// has no limit here.
		byte[] buffer = new byte[4096];
		int read;
		// read returns -1 only at end of stream. A short read appends just the bytes that came.
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// The input stream is left open and stays the caller's to close.
		return out;
	}
}
