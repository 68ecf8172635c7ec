package com.torletro.network2.notice;

import android.content.Context;

import com.torletro.huf4android.App;
import com.torletro.i.notice.NoticeRowType;
import com.torletro.i.notice.NoticeTab;
import com.torletro.i.notice.NoticeViewType;
import com.torletro.network2.NetworkManager;
import com.torletro.wonton.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Notice badge state held by the NetworkManager: the newest notice id the server reported per tab,
 * the id last seen per view, and whether each row shows its "new" badge. Every value is saved in
 * the preferences under keyOf(key) and read back when the manager is created; a value never
 * stored starts at 0 or false.
 */
public final class BrowserPage {
	final NetworkManager manager;

	/** NoticeTab to Long. */
	public final Map tabTimes = new HashMap();
	/** NoticeViewType to Long. */
	public final Map viewTimes = new HashMap();
	/** NoticeRowType to Boolean. */
	public final Map rowEnabled = new HashMap();

	public BrowserPage(NetworkManager manager) {
		this.manager = manager;
		// When there is no app context, every value takes its default and no preference is read.
		Context context = App.getInstance();
		for (NoticeTab tab : NoticeTab.values()) {
			tabTimes.put(tab, context == null ? 0L : PreferenceUtils.getLong2(keyOf(tab), 0L, context));
		}
		for (NoticeViewType view : NoticeViewType.values()) {
			viewTimes.put(view, context == null ? 0L : PreferenceUtils.getLong2(keyOf(view), 0L, context));
		}
		for (NoticeRowType row : NoticeRowType.values()) {
			rowEnabled.put(row, context == null ? false : PreferenceUtils.getBoolean2(keyOf(row), false, context));
		}
	}

	/**
	 * Preference key of a tab, view or row value, e.g. "NoticeBadge.NoticeRowType.MoreItem".
	 */
	public static String keyOf(Enum key) {
		// The declaring class is used so constants with bodies still give their enum's name;
		// renaming an enum or a constant leaves its saved value unread.
		return "NoticeBadge." + key.getDeclaringClass().getSimpleName() + "." + key.name();
	}

	/**
	 * Hides the row's "new" badge, in memory and in the preferences.
	 */
	public final synchronized void clearBadge(NoticeRowType row) {
		// Only the row flag changes; tab and view times stay as they are.
		rowEnabled.put(row, false);
		PreferenceUtils.saveBoolean(keyOf(row), false, App.getInstance());
	}
}
