package com.torletro.upnp.common;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of a call from the page, given as the text of a JSON array.
 */
public class ArgumentList {
	public final List<Object> items = new ArrayList<Object>();

	public ArgumentList(String arrayString) throws UPnPException {
		try {
			JSONArray array = new JSONArray(arrayString);
			for (int i = 0; i < array.length(); i++)
				items.add(array.get(i));
		} catch (JSONException e) {
			// Only the message is kept; the JSONException itself is not attached as the cause.
			throw new UPnPException(e.getMessage());
		}
	}

	/**
	 * Throws IndexOutOfBoundsException for an index past the parsed array.
	 */
	public Object get(int index) {
		return items.get(index);
	}
}
