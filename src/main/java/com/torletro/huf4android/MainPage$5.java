package com.torletro.huf4android;

import android.util.Log;

import com.torletro.network2.NetworkManager;
import com.torletro.i.api.NoticeStatusResponse;
import com.torletro.i.api.StatusCallback;
import com.torletro.network.badge.BadgeItem;
import com.torletro.network.badge.NoticeBadges;
import com.torletro.network.badge.StatusType;
import com.torletro.network.badge.ViewType;
import com.torletro.wonton.PreferenceHelper;

/**
 * Handles the notice status reply and updates the notice and "more" badges.
 */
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
		NoticeBadges badges = badgeManager.eventSource;
		// A missing status becomes -1, which never exceeds a stored value of -1 or more, so it
		// counts as no change.
		long newValue;
		if (noticeStatus.noticeStatus != null) {
			newValue = noticeStatus.noticeStatus.timestamp;
		} else {
			newValue = -1L;
		}
		StatusType notice = StatusType.Notice;
		// Unboxing throws if no Notice value was stored.
		long oldValue = (Long) badges.statusValues.get(notice);
		boolean changed;
		// Only a newer timestamp is stored and persisted; an equal or older one is ignored.
		if (oldValue == newValue) {
			changed = false;
		} else if (oldValue > newValue) {
			Log.e("NewBadgeState", "oldValue > newValue");
			changed = false;
		} else {
			badges.statusValues.put(notice, newValue);
			PreferenceHelper.put(NoticeBadges.statusKey(notice), Long.valueOf(newValue), App.getApp());
			changed = true;
		}
		if (changed) {
			// The notice badge is set only when the new timestamp is later than the last viewed
			// one; a set badge is never cleared here.
			boolean noticeBadge = (Boolean) badges.badgeStates.get(BadgeItem.NoticeItem);
			if (!noticeBadge) {
				long viewedValue = (Long) badges.viewedValues.get(ViewType.NoticeView);
				noticeBadge = (Long) badges.statusValues.get(StatusType.Notice) > viewedValue;
				if (noticeBadge) {
					badges.badgeStates.put(BadgeItem.NoticeItem, true);
					PreferenceHelper.put(NoticeBadges.badgeKey(BadgeItem.NoticeItem), Boolean.valueOf(true), App.getApp());
				}
			}
			// The "more" badge follows the notice badge.
			if (!(Boolean) badges.badgeStates.get(BadgeItem.MoreItem) && noticeBadge) {
				badges.badgeStates.put(BadgeItem.MoreItem, true);
				PreferenceHelper.put(NoticeBadges.badgeKey(BadgeItem.MoreItem), Boolean.valueOf(noticeBadge), App.getApp());
			}
			// The listener fires on every timestamp change, even when no badge flips.
			badges.listener.onBadgeChanged();
		}
	}
}
