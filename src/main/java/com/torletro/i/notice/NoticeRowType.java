package com.torletro.i.notice;

/** Definition row type in notice list */
public enum NoticeRowType {
	/**
	 * Kind of row in the notice list.
	 */
	MoreItem, // indicate one row is more view item
	NoticeItem, // indicate one row is notice item
}
