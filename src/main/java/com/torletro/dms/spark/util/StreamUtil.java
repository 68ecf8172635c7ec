package com.torletro.dms.spark.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {

	/** Reads the stream to its end and closes it; a null stream or a read error gives what was read so far. */
	public static byte[] readStream(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null) return out.toByteArray();
		// Reads in 8 KB chunks; a read that returns 0 or -1 ends the loop.
		byte[] buffer = new byte[8192];
		try {
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		} catch (IOException e) {
			Logger.logException("StreamUtil", e);
		} finally {
			// Closed here in every case, including after a read error.
			try { in.close(); } catch (IOException e) { }
		}
		return out.toByteArray();
	}

	public static byte[] readFile(String path) {
		try {
			return readStream(new FileInputStream(path));
		} catch (IOException e) {
			return new byte[0];
		}
	}
}
