package com.torletro.upnp;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import com.torletro.util2.Log2;
import com.torletro.ssdp.SsdpPacket;

/**
 * Utility class that builds string from a {@link SsdpPacket} object. 
 *
 */
class SsdpJsonBuilder {
	final SsdpClient owner;

	SsdpJsonBuilder(SsdpClient ow) {
		owner = ow;
	}

	/**
	 * @return the JSON string representation of a SSDP message.
	 */
	public final String toJson(SsdpPacket ss)	{
		//
		// Header keys are written in lower case; the "opt" header is skipped.
		//
		Iterator it = ss.headers.entrySet().iterator();
		StringBuilder value = new StringBuilder();

		int count = 0;
		// The shared buffer on the owner is reused, so calls must not overlap and the returned
		// string must be copied first, as toString does.
		owner.buffer.setLength(0);
		owner.buffer.append('{');

		while (it.hasNext()) {
			value.setLength(0);
			Map.Entry pairs = (Map.Entry)it.next();
			String key = ((String) pairs.getKey()).toLowerCase(Locale.US);
			if (key.equals("opt")) continue;

			// The comma goes before every entry except the first one written, so skipped "opt"
			// headers leave no stray comma.
			if (count > 0) owner.buffer.append(',');
			value.append((String) pairs.getValue());

			//
			// Escape any quot (") char as an XML character reference.
			//
			int index = value.indexOf("\"");
			int len = value.length();
			while (index >= 0) {
				value.replace(index, index+1, "&quot;");
				// Each replacement adds five characters, and the next search starts just after the
				// inserted reference.
				len+=5;
				index+=5; 

				//
				// Stop once the index passes the end of the value.
				//
				if (index > len) break;
				index = value.indexOf("\"", index);
			}

			try {
				owner.buffer.append("\"")
				.append(key)
				.append("\":\"")
				.append(value)
				.append("\"");

			} catch (ArrayIndexOutOfBoundsException e) {
				Log2.log("SSDPClient", "[toJSON] ArrayIndexOutOfBoundsException");
				e.printStackTrace();
			}

			count++;
		}

		owner.buffer.append('}');
		return owner.buffer.toString();
	}
}
