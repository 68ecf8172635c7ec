/*
 * Records each call native code makes on the page, through any of the three JsBridge methods, as
 * one array holding the function name followed by its parameters, so plugin tests can find, count
 * or wait for calls. The list and all its readers share this object's monitor, and record notifies
 * waiting threads so await rechecks as soon as a call lands.
 */
package com.torletro.bridge;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The page for the plugin tests: records what native code tells it. */
public final class RecordingPage implements JsBridge {
	private final Activity activity;
	private final List<String[]> calls = new ArrayList<String[]>();

	public RecordingPage(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public void CallJSFunction(String function, String[] parameters) {
		record(function, parameters);
	}

	@Override
	public void AddJSFunction(String function, String[] parameters) {
		record(function, parameters);
	}

	@Override
	public void InsertJSFunction(String function, String[] parameters) {
		record(function, parameters);
	}

	private synchronized void record(String function, String[] parameters) {
		// Index 0 holds the name and the parameters follow, so ("f", ["a","b"]) is stored as
		// ["f","a","b"]; a null parameters array throws here.
		String[] call = new String[parameters.length + 1];
		call[0] = function;
		System.arraycopy(parameters, 0, call, 1, parameters.length);
		calls.add(call);
		notifyAll();
	}

	/** A call of function whose first parameter contains part, or equals what follows a leading "=". */
	private static boolean matches(String[] call, String function, String part) {
		if (!call[0].equals(function))
			return false;
		// A call with the matching name but no parameters has no index 1 and throws. With part
		// "=7" only a first parameter of exactly "7" matches, while "7" also matches "17".
		return part.startsWith("=") ? call[1].equals(part.substring(1)) : call[1].contains(part);
	}

	public synchronized int index(String function, String part) {
		for (int i = 0; i < calls.size(); i++)
			if (matches(calls.get(i), function, part))
				return i;
		return -1;
	}

	public synchronized int count(String function, String part) {
		int n = 0;
		for (String[] call : calls)
			if (matches(call, function, part))
				n++;
		return n;
	}

	/** Waits for a call that matches; returns {function, parameters...}. */
	public synchronized String[] await(String function, String part) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			int i = index(function, part);
			if (i >= 0)
				return calls.get(i);
			// Releases the monitor so record can add calls; a notify ends the wait early,
			// otherwise the 15 second deadline is rechecked every 200 ms.
			wait(200);
		}
		throw new AssertionError("the page was not told " + function + " " + part + "; calls: " + calls.size());
	}
}
