/*
 * XORs bytes with a cyclically repeated key, and decodes a string through a_2.a, giving null when
 * that call throws.
 */
package com.torletro.spark.billing;

import android.util.Log;

public final class CipherUtil
{
	
	static byte[] xor(byte[] data, byte[] key)
	{
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
		{
			// Example: with a 3-byte key, index 4 uses key[1].
			result[i] = (byte)(data[i] ^ key[i % key.length]);
		}
		return result;
	}

	static byte[] base64Decode(String data)
	{
		byte[] result = null;
		try
		{
			result = com.b.a.a.a.a_2.a(data);
		}
		catch (Exception e)
		{
			Log.e("base64Decode", "e = " + e);
			result = null;
		}
		return result;
	}
}
