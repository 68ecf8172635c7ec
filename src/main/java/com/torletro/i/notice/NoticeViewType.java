/*
 * Lists the view types of the notice screen; NoticeView is the only one.
 */
package com.torletro.i.notice;

public enum NoticeViewType {
	NoticeView,
}
