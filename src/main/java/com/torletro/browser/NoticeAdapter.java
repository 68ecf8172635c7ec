/*
 * Feeds an expandable notice list in which each group is one notice id with a single child holding
 * its full text and action button. Construction queues a status request. Its result decides
 * whether the first page is force-fetched and which total count is used, and later pages load as
 * the last group is drawn. Network callbacks post their work to a Handler, so list changes, map
 * changes and adapter notifications run on the thread that built the adapter. Ids are kept in
 * order in notices, and noticeMap maps each id to its notice.
 */
package com.torletro.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.DialogType;
import com.torletro.network2.NetworkManager;
import com.torletro.i.api.ApiError;
import com.torletro.i.api.NoticeCallback;
import com.torletro.i.api.NoticeListResponse;
import com.torletro.i.api.NoticeListTask;
import com.torletro.i.api.NoticeStatusResponse;
import com.torletro.i.api.StatusCallback;
import com.torletro.i.api.StatusTask;
import com.torletro.network2.notice.BrowserPage;
import com.torletro.i.notice.NoticeViewType;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.database.Notice;
import com.torletro.util.NoticeUtils;
import com.torletro.wonton.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NoticeAdapter extends BaseExpandableListAdapter {

	/**
	 * Broadcast action that doAction sends for extra links.
	 */
	public static String downloadAction = "com.torletro.action.EXTRA_DOWNLOAD";
	Context context;
	Handler handler;
	/**
	 * Ordered notice ids, boxed as Long; the group count and the next page's start offset both
	 * come from its size.
	 */
	List notices = new ArrayList();
	long totalCount;
	/**
	 * Notice objects keyed by id; getGroup returns null for an id that has no entry here.
	 */
	Map noticeMap;
	/**
	 * Cleared once a page comes back empty, which stops further paging from getGroupView.
	 */
	boolean hasMore = true;
	/**
	 * Set by the status callback when the server copy is newer, then passed as the force flag of
	 * the first fetch.
	 */
	boolean loading = false;
	private NoticeCallback fetchCallback = new NoticeCallback() {

		@Override
		public final void onCancelled(Object result) {
			Log.i("NoticeItemAdapter", "GetNoticesTask cancel.");
			handler.post(new Runnable() {
				@Override
				public final void run() {
			            NoticeUtils.hideLoading(DialogType.Notice);
			            // A failed or cancelled page drops every loaded notice, not just the
			            // missing page.
			            notices.clear();
			            notifyDataSetChanged();
			            // On cancel the dialog gets an empty message, while onError passes the
			            // network error text.
			            NoticeUtils.showNoticeDialog(DialogType.Notice, itemClickListener, "");
					
				}
			});
		}

		@Override
		public final void onError(Object result) {
			final ApiError error = (ApiError) result;
			handler.post(new Runnable() {
				@Override
				public final void run() {
			            NoticeUtils.hideLoading(DialogType.Notice);
			            notices.clear();
			            notifyDataSetChanged();
			            NoticeUtils.showNoticeDialog(DialogType.Notice, itemClickListener,
			            		NetworkManager.getErrorMessage(error.exception));
					
				}
			});	
		}

		@Override
		public final void onComplete(Object result) {
			final NoticeListResponse response = (NoticeListResponse) result;
			handler.post(new Runnable() {
				@Override
				public final void run() {	
		            Collection tempNotices = response.notices;
		            long lastNoticeId = 0;
		            for (Notice notice : (Collection<Notice>) tempNotices) {
		                lastNoticeId = notice.nid;
		                // lastNoticeId is a long, so the id is boxed as Long, which the cast in
		                // getGroupId relies on.
		                notices.add(lastNoticeId);
		                noticeMap.put(notice.nid, notice);
		            }
		            // Any non-empty page keeps paging on; only an empty page ends it.
		            hasMore = (tempNotices.size() > 0);
		            // The total is updated and saved only while fetchingTotal is set and the
		            // server reports a different value; an equal value leaves the flag set.
		            if (fetchingTotal && totalCount != response.totalCount) {
		                totalCount = response.totalCount;
		                PreferenceUtils.saveLong("NoticeTotalCount", Long.valueOf(totalCount), context);
		                fetchingTotal = false;
		            }
		            notifyDataSetChanged();
		            NoticeUtils.hideLoading(DialogType.Notice);					
				}
			});
		}
		
	};
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// The tag is the group position set in getChildView, used here to find the notice
			// behind the pressed button.
			Integer position = (Integer) view.getTag();
			NoticeAdapter.doAction(((Notice) getGroup(position)).actionUrl, App.getBoundActivity(DialogType.Notice));
		}
	};
	private NetworkManager noticeManager;
	View.OnClickListener itemClickListener;
	/**
	 * Group count at the last paging request, so drawing the last row again does not repeat a
	 * fetch for the same count.
	 */
	private int lastRequestedCount;
	/**
	 * True until the status result shows no change or a page updates the stored total.
	 */
	boolean fetchingTotal;

	public NoticeAdapter(Context adapterContext, View.OnClickListener listener) {
		context = adapterContext;
		// Handler() binds to the looper of the constructing thread, and all posted callback work
		// runs there.
		handler = new Handler();
		notices = new ArrayList();
		noticeManager = App.getServices();
		noticeMap = new HashMap();
		itemClickListener = listener;
		lastRequestedCount = 0;
		fetchingTotal = true;
		// Without a network manager no request is queued and the list stays empty.
		if (noticeManager != null) {
			noticeManager.addTask(new StatusTask(adapterContext, noticeManager, new StatusCallback() {
				@Override
				public final void onCancelled(Object result) {
					Log.i("NoticeItemAdapter", "RetrieveStatusResponse cancel");
				}

				@Override
				public final void onError(Object result) {
					final ApiError error = (ApiError) result;
					Log.i("NoticeItemAdapter", "RetrieveStatusResponse error: " + error.toString());
					handler.post(new Runnable() {
						@Override
						public final void run() {
							NoticeUtils.hideLoading(DialogType.Notice);
							notices.clear();
				            notifyDataSetChanged();
							NoticeUtils.showNoticeDialog(DialogType.Notice, itemClickListener, 
									NetworkManager.getErrorMessage(error.exception));							
						}
					});
				}

				@Override
				public final void onComplete(Object result) {
					NoticeStatusResponse response = (NoticeStatusResponse) result;
					Log.i("NoticeItemAdapter", "RetrieveStatusResponse complete");
					loading = false;
					long lastModified = response.noticeStatus.lastModified;
					long cacheLastModified = PreferenceUtils.getLong2("NoticeLastModified",
							Long.valueOf(0L), context).longValue();
					Log.d("NoticeItemAdapter", "cacheLastModified : " + cacheLastModified
							+ " lastModified : " + lastModified);
					// Example: a cached value of 100 and a server value of 150 mean newer data, so
					// 150 is saved and the fetch is forced; equal values reuse the saved total
					// count instead.
					if (cacheLastModified < lastModified) {
						loading = true;
						PreferenceUtils.setNoticeLastModified(context, lastModified);
					}
					if (!loading) {
						fetchingTotal = false;
						totalCount = PreferenceUtils.getLong2("NoticeTotalCount", Long.valueOf(0L),
								context);
					}
					// The first page is fetched in both cases, forced only when the server copy
					// changed.
					fetchNotices(loading);
				}
			}));
			// The page callbacks or a status error hide this loading indicator again.
			NoticeUtils.showLoading(DialogType.Notice);
		}
	}

	final void fetchNotices(boolean forceFetch) {
		// The start offset is one-based: with 20 ids loaded, the next page starts at 21.
		int start = notices.size() + 1;
		Date now = new Date(0);
		noticeManager.addTask(new NoticeListTask(noticeManager, now, start, forceFetch, totalCount,
				fetchCallback));
	}

	@Override
	public final int getGroupCount() {
		return notices.size();
	}

	@Override
	public final long getGroupId(int groupPosition) {
		return ((Long) notices.get(groupPosition)).longValue();
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public final Object getGroup(int groupPosition) {
		long id = getGroupId(groupPosition);
		// The id comes from the list, so an id without a map entry yields null.
		return noticeMap.containsKey(id) ? noticeMap.get(id) : null;
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition);
	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		Notice notice = (Notice) getGroup(groupPosition);
		Long id = Long.valueOf(getGroupId(groupPosition));
		NoticeViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (NoticeViewHolder) convertView.getTag();
		} else {
			convertView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(
					R.layout.notice_grid_item, parent, false);
			viewHolder = new NoticeViewHolder(this);
			viewHolder.newIcon = (ImageView) convertView.findViewById(R.id.NoticeItemNewIcon);
			viewHolder.arrowUp = (ImageView) convertView.findViewById(R.id.NoticeItemArrowUp);
			viewHolder.arrowDown = (ImageView) convertView.findViewById(R.id.NoticeItemArrowDown);
			viewHolder.dateText = (TextView) convertView.findViewById(R.id.NoticeItemDate);
			viewHolder.versionText = (TextView) convertView.findViewById(R.id.NoticeItemVersion);
			viewHolder.featureText = (TextView) convertView.findViewById(R.id.NoticeItemFeature);
			convertView.setTag(viewHolder);
		}
		BrowserPage badgeStore = noticeManager.eventSource;
		NoticeViewType viewType = NoticeViewType.NoticeView;
		// Last viewed id per view type; with none recorded the threshold is 0, so every positive
		// id shows the new icon.
		Long lastViewedId = (Long) badgeStore.viewTimes.get(viewType);
		long lastViewed = lastViewedId != null ? lastViewedId.longValue() : 0L;
		// a notice is new when its id is above the last one viewed
		boolean isViewed = !(id.longValue() > lastViewed);
		// INVISIBLE, so the icon keeps its space when hidden.
		viewHolder.newIcon.setVisibility(isViewed ? View.INVISIBLE : android.view.View.VISIBLE);
		if (notice != null) {
			viewHolder.featureText.setText(notice.shortDesc);
			viewHolder.dateText.setText(notice.noticeDate.toString());
		}
		// Paging trigger: with hasMore set and 20 ids loaded, drawing group 19 stores 20 and
		// requests start 21; drawing it again does nothing until the count changes.
		if ((hasMore) && (groupPosition >= getGroupCount() - 1)
				&& (lastRequestedCount != getGroupCount())) {
			lastRequestedCount = getGroupCount();
			fetchNotices(false);
		}
		if (isExpanded) {
			// Only one arrow shows for the expanded state.
			viewHolder.arrowUp.setVisibility(View.VISIBLE);
			viewHolder.arrowDown.setVisibility(View.GONE);
		} else {
			viewHolder.arrowUp.setVisibility(View.GONE);
			viewHolder.arrowDown.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		Notice notice = (Notice) getChild(groupPosition, childPosition);
		NoticeGridItemChild child;
		if (convertView != null) {
			child = (NoticeGridItemChild) convertView;
		} else {
			child = new NoticeGridItemChild(context);
			child.setActionOnclickListener(actionClickListener);
		}
		// The group position is stored here so actionClickListener can find the notice.
		child.setTag(Integer.valueOf(groupPosition));
		child.setFeatureDescription(notice.desc);
		child.setActionName(notice.actionName);
		String url = notice.actionUrl;
			// The button shows only for the prefixes that doAction handles; any other URL hides
			// it.
			child.setActionVisible((url.indexOf("market://") == 0) || (url.indexOf("http://") == 0)
					|| (url.indexOf("https://") == 0) || (url.indexOf("ycp://extra") == 0));
		return child;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Opens market, http and https links in a viewing activity and broadcasts the download action for
	 * extra links; other links and a null activity do nothing.
	 */
	static void doAction(String actionUrl, Activity fromActivity) {
		if (fromActivity != null) {
			Log.i("NoticeItemAdapter", "doAction() actionUrl=" + actionUrl);
			if ((actionUrl.indexOf("market://") == 0) || (actionUrl.indexOf("http://") == 0)
					|| (actionUrl.indexOf("https://") == 0)) {
				Uri uri = Uri.parse(actionUrl);
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				// startActivity throws when no activity can handle the URI; the error is only
				// printed.
				try {
					fromActivity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (actionUrl.indexOf("ycp://extra") == 0) {
				fromActivity.sendBroadcast(new Intent(downloadAction));
			}
		}
	}
}
