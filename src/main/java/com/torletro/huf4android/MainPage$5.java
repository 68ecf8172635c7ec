/*
 * Handles the reply to the notice status request that MainPage.onCreate queues. On completion it
 * compares the server's highest notice id with the value stored in the NetworkManager's
 * BrowserPage badge state. Only a larger id is stored and persisted. Then the notice-row and
 * more-row badge flags are switched on when needed, and the manager is told about the new badge.
 * Cancel and error only log.
 */
package com.torletro.huf4android;

import android.util.Log;

import com.torletro.network2.NetworkManager;
import com.torletro.i.api.NoticeStatusResponse;
import com.torletro.i.api.StatusCallback;
import com.torletro.i.notice.NoticeRowType;
import com.torletro.i.notice.NoticeTab;
import com.torletro.i.notice.NoticeViewType;
import com.torletro.network2.notice.BrowserPage;
import com.torletro.wonton.PreferenceUtils;

final class MainPage$5 implements StatusCallback {

	final MainPage page;
	final NetworkManager badgeManager;

	MainPage$5(MainPage page, NetworkManager networkmanager) {
		super();
		this.page = page;
		this.badgeManager = networkmanager;
	}

	@Override
	public final void onCancelled(Object response) {
		Log.i(MainPage.TAG, "RetrieveBeautyTipStatusResponse cancel");
	}

	@Override
	public final void onError(Object response) {
		Log.i(MainPage.TAG, "RetrieveBeautyTipStatusResponse error");
	}

	@Override
	public final void onComplete(Object response) {
		NoticeStatusResponse noticeStatus = (NoticeStatusResponse) response;
		Log.i(MainPage.TAG, "RetrieveBeautyTipStatusResponse complete");
		BrowserPage badges = badgeManager.eventSource;
		long newValue;
		if (noticeStatus.noticeStatus != null) {
			newValue = noticeStatus.noticeStatus.maxId;
		} else {
			// With no status in the reply, -1 is used, so a stored value of -1 or more counts as
			// unchanged and nothing is updated.
			newValue = -1L;
		}
		NoticeTab notice = NoticeTab.Notice;
		long oldValue = (Long) badges.tabTimes.get(notice);
		boolean changed;
		if (oldValue == newValue) {
			changed = false;
		} else if (oldValue > newValue) {
			Log.e("NewBadgeState", "oldValue > newValue");
			changed = false;
		} else {
			badges.tabTimes.put(notice, newValue);
			PreferenceUtils.saveLong(BrowserPage.keyOf(notice), Long.valueOf(newValue), App.getInstance());
			changed = true;
		}
		if (changed) {
			boolean noticeBadge = (Boolean) badges.rowEnabled.get(NoticeRowType.NoticeItem);
			// The notice badge turns on only when the new max id is past the stored view time; for
			// example view 5 and new id 8 turns it on, while new id 5 would leave it off.
			if (!noticeBadge) {
				long viewedValue = (Long) badges.viewTimes.get(NoticeViewType.NoticeView);
				noticeBadge = (Long) badges.tabTimes.get(NoticeTab.Notice) > viewedValue;
				if (noticeBadge) {
					badges.rowEnabled.put(NoticeRowType.NoticeItem, true);
					PreferenceUtils.saveBoolean(BrowserPage.keyOf(NoticeRowType.NoticeItem), Boolean.valueOf(true), App.getInstance());
				}
			}
			// The "more" badge follows the notice badge.
			if (!(Boolean) badges.rowEnabled.get(NoticeRowType.MoreItem) && noticeBadge) {
				badges.rowEnabled.put(NoticeRowType.MoreItem, true);
				PreferenceUtils.saveBoolean(BrowserPage.keyOf(NoticeRowType.MoreItem), Boolean.valueOf(noticeBadge), App.getInstance());
			}
			// Listeners are notified whenever the id grew, even if neither badge flag changed.
			badgeManager.notifyNewBadge();
		}
	}
}
