/*
 * Reads a whole file or stream into a byte array in 512 KB blocks and closes the stream after the
 * last block, returning an empty array on any failure, so callers cannot tell an error from an
 * empty input.
 */
package com.torletro.dmr.spark.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public final class IoUtil
{
	private static final int BLOCK_SIZE = 512 * 1024;
	
	public static final byte[] readFile(String fileName)
	{
		byte[] buffer= new byte[0];
		try 
		{
			// readFileStream closes this stream once it has been read.
			FileInputStream fis= new FileInputStream(fileName);
			buffer= readFileStream(fis);
		}
		catch (Exception e)
		{
			DmrLogger.logDebug("FileUtil", "[load] Exception = " + e);
			buffer= new byte[0];
		}
		return buffer;
	}
	
	public static final byte[] readFileStream(FileInputStream fis )
	{
		byte[] buffer = new byte[BLOCK_SIZE];
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int length= fis.read(buffer);
			while (length > 0)
			{
				bos.write(buffer, 0, length);
				length= fis.read(buffer);
			}
			fis.close();
			return bos.toByteArray();
		} catch (Exception e)
		{
			DmrLogger.logDebug("FileUtil", "[load] Exception = " + e);
			return new byte[0];
		}
	}
	
	public static final byte[] readStream(InputStream inputStream)
	{
		// Each call allocates its own buffer, so concurrent calls share no state.
		byte[] buffer= new byte[BLOCK_SIZE];
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int length= inputStream.read(buffer);
			while (length > 0)
			{
				bos.write(buffer, 0, length);
				length= inputStream.read(buffer);
			}
			inputStream.close();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			DmrLogger.logDebug("FileUtil", "[load] Exception = " + e);
			return new byte[0];
		}
	}

}
