/*
 * Decodes unsigned little-endian integers and NUL/CR/LF-terminated text from byte arrays, and
 * fills a caller-supplied array from an InputStream.
 */
package com.torletro.util;

import java.io.IOException;
import java.io.InputStream;

public final class ByteUtil {

	/**
	 * Combines bytes 0..3 as unsigned little-endian into a long; for example, {0x01, 0x02, 0, 0}
	 * gives 0x0201 = 513.
	 */
	public static long readUInt32LE(byte[] buffer) {
		long result = 0;
		for (int i = 0; i < 4; i++) {
			result += ((long) (buffer[i] & 0xff)) << (i * 8);
		}
		return result;
	}

	/**
	 * Returns buffer[0] as an unsigned value from 0 to 255.
	 */
	public static long readUInt8(byte[] buffer) {
		long result = 0;
		for (int i = 0; i <= 0; i++) {
			result += (buffer[0] & 0xff) << (0);
		}
		return result & 0xffffffffL;
	}

	/**
	 * Reads chunks no longer than the bytes still missing and copies each chunk into result at
	 * offset complete. Both arrays need at least expectLength bytes. Returns result once it is
	 * full, or null if the stream ends first.
	 */
	public static byte[] readExactly(InputStream in, int expectLength,
			byte[] buffer, byte[] result) throws IOException {
		if (expectLength <= 0) {
			throw new IllegalArgumentException(
					"expectLength should greater than zero.");
		}

		int complete = 0;
		int count = 0;
		while (expectLength - complete > 0) {
			count = in.read(buffer, 0, expectLength - complete);
			if (count == -1) {
				break;
			}
			System.arraycopy(buffer, 0, result, complete, count);
			complete += count;
		}
		return count == -1 ? null : result;
	}

	// Reads at most 128 bytes, stopping at CR, LF or NUL.
	public static String readLine(byte[] buffer) {
		StringBuilder builder = new StringBuilder();
		// A buffer shorter than 128 bytes with no terminator makes this loop index past its end.
		for (int i = 0; i < 128; i++) {
			byte b = buffer[i];
			if (b == 0x0D) {
				break;
			} else if (b == 0x0A) {
				break;
			} else if (b == 0x00) {
				break;
			}
			builder.append((char)b);
		}
		return builder.toString();
	}

	private static final byte[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

}
