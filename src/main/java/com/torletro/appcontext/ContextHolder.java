/*
 * Wraps one Android Context in a public, mutable field so other classes can pass it along.
 */
package com.torletro.appcontext;

import android.content.Context;

public final class ContextHolder {

	// MEMBERS
	public Context context = null;

	// CONSTRUCTORS
	public ContextHolder(Context ctx) {
		super();

		this.context = ctx;
	}

};
