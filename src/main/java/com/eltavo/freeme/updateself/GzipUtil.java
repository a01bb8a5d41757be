/*
 * Inflates a complete in-memory GZIP byte array into a new byte array.
 */
package com.eltavo.freeme.updateself;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class GzipUtil {
	public static byte[] gunzip(byte[] src) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(src);		
		GZIPInputStream gzip = new GZIPInputStream(in);
		byte[] buffer = new byte[256];
		int count = -1;
		try {
			// Appends chunks of up to 256 bytes until read returns -1 at the end of the stream.
			while((count = gzip.read(buffer)) >= 0){
				out.write(buffer, 0, count);
			}
		} finally {
			gzip.close();
		}
		return out.toByteArray();
	}
}
