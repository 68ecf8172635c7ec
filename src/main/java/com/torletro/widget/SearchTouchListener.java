/*
 * Callback the search adapter calls whenever one of its rows is touched.
 */
package com.torletro.widget;

public abstract interface SearchTouchListener
{
	public abstract void onTouched();
}
