/*
 * Sort orders a browser can be given through setSortKey.
 */
package com.torletro.browser;

public enum SortKey {
	Unknown, Title, Artist, Album, AddSong;
}
