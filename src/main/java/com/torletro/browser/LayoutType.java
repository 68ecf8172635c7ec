/*
 * Browser layouts, each paired with the lowercase string used to look it up in fromValue.
 */
package com.torletro.browser;

public enum LayoutType {
	Grid("grid"), List("list"), Group("group"), ListAll("listall"), ListPlaylist(
			"listplaylist"), Detail("detail");

	private final String value_;

	private LayoutType(String paramString) {
		this.value_ = paramString;
	}

	// Falls back to Grid when no layout matches the value.
	protected static LayoutType fromValue(String paramString) {
		LayoutType localLayoutType = Grid;
		LayoutType[] arrayOfLayoutType = values();
		int i = arrayOfLayoutType.length;
		int j = 0;
		// Scans in declaration order with case-sensitive equals, so "listall" gives ListAll, while
		// "List" or null matches nothing and returns Grid.
		while (true) {
			if (j >= i)
				return localLayoutType;
			LayoutType localLayoutType2 = arrayOfLayoutType[j];
			if (localLayoutType2.value_.equals(paramString)) {
				return localLayoutType2;
			}
			++j;
		}
	}
}
