package com.torletro.i.notice;

/** Definition different tabs in Notice tab */
public enum NoticeTab {
	/**
	 * Tabs shown in the notice screen.
	 */
	Notice,
}
