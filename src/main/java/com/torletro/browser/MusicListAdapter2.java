/*
 * Backs a music track list with an ArrayAdapter whose items are MediaItem2 objects, also kept in
 * rowsByPosition under each item's index. getView binds track rows through a RowHolder stored as
 * the view tag, and can instead render a single native ad row at position totalCount - 1. That ad
 * comes from Facebook or, if that request fails, from Google AdMob. When the first ad arrives, all
 * rows are rebuilt with an empty placeholder item inserted at that slot, so later items move up by
 * one index; getView then shifts their displayed position back down. Adding the row with index 0
 * also sets up the header title and, for the cloud source, the download and sync controls that
 * report to CloudListener. Row, long and checkbox clicks are passed to ItemListener as row
 * positions, while playingPosition and checkable drive the playing indicator and checkbox
 * visibility.
 */
package com.torletro.browser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.layout.LayoutManager;
import com.torletro.media.MediaSource;
import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.AdCallback;
import com.torletro.util.AdLoadListener;
import com.torletro.util.AdMobNativeAdManager;
import com.torletro.util.FbNativeAdManager;
import com.torletro.util.MediaUtils;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.NewMediaTracker;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

class MusicListAdapter2 extends ArrayAdapter {

	static final String TAG = MusicListAdapter2.class.getSimpleName();
	HufHost host;
	final ListView listView;
	private final int decodeSize;
	private final MediaSource mediaSource;

	private boolean checkable = false;
	/**
	 * Position of the playing row, or -1 for none; getView compares it with each bound row
	 * position, and setPlayingRow finds the visible indicator through its tag.
	 */
	private int playingPosition = -1;
	boolean headerEnabled = false;
	/** Set once the header view was added to the list; it is added only once. */
	boolean headerAdded = false;
	/**
	 * Items keyed by MediaItem2.index; addRow skips any index already present, and canShowAds
	 * compares its size with totalCount.
	 */
	SparseArray rowsByPosition = new SparseArray();

	/**
	 * Holds boxed row positions searched by isChecked; cleared by setCheckable(false) and by
	 * resetState.
	 */
	ArrayList checkedPositions = new ArrayList();
	ConcurrentHashMap rowCache = new ConcurrentHashMap();
	ItemListener listener;
	CloudListener syncController;
	String currentMediaId;
	View rootView;
	View placeholderView;
	/**
	 * The ad slot is at totalCount - 1, so with a count of 0 canShowAds refuses every ad.
	 */
	int totalCount = 0;

	com.facebook.ads.l facebookAd;
	private com.facebook.ads.b adView;
	NativeContentAd contentAd;
	NativeAppInstallAd installAd;

	MusicListAdapter2(HufHost host, ListView listView, MediaSource mediaSource) {
		super(host, R.layout.music_listview_row_details);
		this.host = host;
		this.listView = listView;
		this.decodeSize = this.host.getResources().getInteger(R.integer.browser_music_list_decode_size);
		this.mediaSource = mediaSource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		RowHolder holder = null;
		boolean reuseView = false;
		boolean reuseViewIsAd = false;
		MediaItem2 mi = (MediaItem2) rowsByPosition.get(position);

		// reuse the convertView, if supplied
		if (convertView != null && ((holder = (RowHolder) convertView.getTag()) != null)) {
			reuseView = true;
		}
		// A reused view that held an ad has no track text views, so the track branch below must
		// inflate a new row instead of reusing it.
		if (reuseView && holder.isAdRow) {
			reuseViewIsAd = true;
		}

		// Ad rows are always inflated fresh rather than taken from convertView; when more than one
		// ad reference is set, Facebook is checked first, then the content ad, then the install
		// ad.
		if ((facebookAd != null) && (position == (totalCount - 1))) {
			LayoutInflater inflater = (LayoutInflater) this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.view_native_ad_music_browser, parent, false);
			rowView.setDrawingCacheEnabled(false);
			rowView.setOnClickListener(null);
			rowView.setOnLongClickListener(null);

			ImageView icon = (ImageView) rowView.findViewById(R.id.nativeAdMusicListViewIcon);
			TextView title = (TextView) rowView.findViewById(R.id.nativeAdMusicListViewTitle);
			Button actionButton = (Button) rowView.findViewById(R.id.nativeAdMusicListButton);
			View adContainer = rowView.findViewById(R.id.nativeAdMusicListView);

			actionButton.setText(facebookAd.j());
			actionButton.setVisibility(View.VISIBLE);
			title.setText(facebookAd.h());
			com.facebook.ads.l.a(facebookAd.f(), icon);

			// A new ad view is built when none exists yet or the existing one is not a child of
			// this row's container; it is placed first in the container, at the top right with
			// small margins.
			if (adView == null || ((RelativeLayout) adContainer).indexOfChild(adView) == -1) {
				adView = new com.facebook.ads.b(rowView.getContext(), facebookAd);
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) adView.getLayoutParams();
				layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layout.setMargins(0, 5, 10, 0);
				adView.setLayoutParams(layout);

				((RelativeLayout) adContainer).addView(adView, 0);
			}

			facebookAd.a(rowView, Arrays.asList(new View[]{actionButton}));

			FbNativeAdManager.getInstance().invalidate(facebookAd.c);

			holder = new RowHolder();
			holder.isAdRow = true;
			holder.position = mi.index;
			rowView.setTag(holder);
		} else if ((contentAd != null) && (position == (totalCount - 1))) {
			LayoutInflater inflater = (LayoutInflater) this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.view_google_native_content_ad_music_browser, parent, false);
			rowView.setDrawingCacheEnabled(false);
			rowView.setOnClickListener(null);
			rowView.setOnLongClickListener(null);

			// The inflated root is itself the Google ad view, so its headline, image and action
			// views are registered on it before the ad is attached by setNativeAd.
			NativeContentAdView adView = (NativeContentAdView) rowView;
			adView.setHeadlineView(adView.findViewById(R.id.nativeAdMusicListViewTitle));
			adView.setImageView(adView.findViewById(R.id.nativeAdMusicListViewIcon));
			adView.setCallToActionView(adView.findViewById(R.id.nativeAdMusicListButton));

			((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
			((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
			adView.getCallToActionView().setVisibility(View.VISIBLE);

			// The image list can be empty; the icon then keeps whatever the layout gives it.
			List<NativeAd.Image> adImages = contentAd.getImages();
			if (adImages.size() > 0) {
				((ImageView) adView.getImageView()).setImageDrawable(adImages.get(0).getDrawable());
			}
			adView.setNativeAd(contentAd);

			holder = new RowHolder();
			holder.isAdRow = true;
			rowView.setTag(holder);
		} else if ((installAd != null) && (position == (totalCount - 1))) {
			LayoutInflater inflater = (LayoutInflater) this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.view_google_native_app_install_ad_music_browser, parent, false);
			rowView.setDrawingCacheEnabled(false);
			rowView.setOnClickListener(null);
			rowView.setOnLongClickListener(null);

			NativeAppInstallAdView adView = (NativeAppInstallAdView) rowView;
			adView.setHeadlineView(adView.findViewById(R.id.nativeAdMusicListViewTitle));
			adView.setImageView(adView.findViewById(R.id.nativeAdMusicListViewIcon));
			adView.setCallToActionView(adView.findViewById(R.id.nativeAdMusicListButton));

			((TextView) adView.getHeadlineView()).setText(installAd.getHeadline());
			((TextView) adView.getCallToActionView()).setText(installAd.getCallToAction());
			adView.getCallToActionView().setVisibility(View.VISIBLE);

			((ImageView) adView.getImageView()).setImageDrawable(installAd.getIcon().getDrawable());
			adView.setNativeAd(installAd);

			holder = new RowHolder();
			holder.isAdRow = true;
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			// Inflate when there is nothing to reuse or the reused view was an ad row; click
			// listeners are attached only here, once per inflated row.
			if (rowView == null || reuseViewIsAd) {
				rowView = ((LayoutInflater) host.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.music_listview_row_details,
						null);

				rowView.setOnClickListener(rowClickListener);
				rowView.setOnLongClickListener(this.rowLongClickListener);

				View chkBox = rowView.findViewById(R.id.musicListViewCheckBox);
				chkBox.setOnClickListener(checkboxClickListener);

				holder = new RowHolder();
				holder.playingIndicator = rowView.findViewById(R.id.musicListViewPlaying);
				holder.albumView = (TextView) rowView.findViewById(R.id.musicListViewAlbum);
				holder.artistView = (TextView) rowView.findViewById(R.id.musicListViewArtist);
				holder.trackView = (TextView) rowView.findViewById(R.id.musicListViewTrack);
				holder.titleView = (TextView) rowView.findViewById(R.id.musicListViewTitle);
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.musicListViewCheckBox);
				holder.newTag = (RelativeLayout) rowView.findViewById(R.id.musicListViewNew);
				holder.isAdRow = false;
				rowView.setTag(holder);
			}

			// rows after the ad row are shown with their index before the ad was inserted
			position = mi.index;
			// Example: with totalCount 5 and an ad present, the placeholder sits at index 4 and
			// the old fifth track now has index 5, which is above 4, so it is shown and clicked as
			// position 4 with track label "5.".
			if ((facebookAd != null || contentAd != null || installAd != null) && (mi.index > (totalCount - 1))) {
				position--;
			}
			holder = (RowHolder) rowView.getTag();
			// Album and artist visibility comes from a resource value passed through
			// MediaUtils.toVisibility and is applied on every bind, reused or not.
			int rowDetailVisibility = MediaUtils.toVisibility(host.getResources().getInteger(R.string.MusicListView_rowDetailVisibility));
			holder.albumView.setVisibility(rowDetailVisibility);
			holder.artistView.setVisibility(rowDetailVisibility);
			// Rebinding is skipped when the same holder already shows this position and file path;
			// only checkbox visibility, artist and title are refreshed then.
			if (holder.position != position || !mi.filePath.equals(holder.rowKey)) {
				holder.position = position;
				holder.rowKey = mi.filePath;
				// These tags let setPlayingRow find the indicator with findViewWithTag, and let
				// checkboxClickListener parse the position back out of the checkbox.
				holder.playingIndicator.setTag("playing_" + String.valueOf(position));
				holder.checkBox.setTag("chkbox_" + position);
				rowView.setTag(holder);
				holder.albumView.setText(mi.album);
				holder.artistView.setText(mi.artist);
				holder.titleView.setText(mi.title);
				// Track labels are 1-based, so position 0 shows "1.".
				holder.trackView.setText((position + 1) + ".");
				holder.playingIndicator.setVisibility(position == this.playingPosition ? View.VISIBLE : View.INVISIBLE);

				if (this.checkable) {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(this.isChecked(position));
				} else {
					holder.checkBox.setVisibility(View.INVISIBLE);
				}

				// The new-content badge is shown only when the item is flagged, the badge is not
				// already visible and the preference allows it; it is hidden when the item is not
				// flagged, and a flagged item with the preference off is left unchanged.
				if (mi.selectedFlag && holder.newTag.getVisibility() != View.VISIBLE && ApplicationPreferences
						.getInstance(App.getAppContext()).getIsShowNewTag()
						) {
					holder.newTag.setVisibility(View.VISIBLE);
				} else if (!mi.selectedFlag && holder.newTag.getVisibility() != View.GONE) {
					holder.newTag.setVisibility(View.GONE);
				}
			} else {
				holder.artistView.setText(mi.artist);
				holder.titleView.setText(mi.title);
				holder.checkBox.setVisibility(!this.checkable ? View.INVISIBLE : View.VISIBLE);
			}
		}

		return rowView;
	}

	/**
	 * Ads require a network connection, a positive totalCount and at least totalCount - 1 rows
	 * already added. For example, with totalCount 10, nine stored rows are enough.
	 */
	public final boolean canShowAds() {
		return DisplayUtils.isNetworkAvailable(host) &&
				totalCount > 0 &&
				rowsByPosition.size() >= (totalCount - 1);
	}

	public final boolean hasNativeAd() {
		return facebookAd != null || contentAd != null || installAd != null;
	}

	/**
	 * Any earlier Facebook ad is released and the list refreshed before the new ad takes its
	 * place. The placeholder row is inserted only while adsLoaded is false, so later ads just
	 * replace the reference that getView renders.
	 */
	public synchronized final void setFacebookAd(com.facebook.ads.l fbAd) {
		if (fbAd != null && canShowAds()) {
			if (facebookAd != null) {
				facebookAd.t();
				facebookAd = null;
				notifyDataSetChanged();
			}
			facebookAd = fbAd;
			if (!adsLoaded) {
				SparseArray newMap = rowsByPosition.clone();
				int curPlayingPosition = playingPosition;
				boolean isCheckable = checkable;

				// resetState clears the playing row and checkable mode along with the rows, so
				// both are saved before the call and restored after it.
				resetState();

				playingPosition = curPlayingPosition;
				checkable = isCheckable;

				// Runs one step past the stored rows to make room for the placeholder. For
				// example, with totalCount 3 and rows 0..2: i 0 and 1 copy rows 0 and 1, i 2
				// inserts the empty item, and i 3 takes old row 2.
				for (int i = 0; i < newMap.size() + 1; ++i) {
					MediaItem2 mi = null;
					if (i == (totalCount - 1)) {
						mi = new MediaItem2("");
					} else if (i < (totalCount - 1)) {
						mi = (MediaItem2) newMap.get(i);
					} else {
						mi = (MediaItem2) newMap.get(i - 1);
					}

					mi.index = i;
					addRow(mi);
				}
				adsLoaded = true;
			}
		}
	}

	/**
	 * True once the rows have been rebuilt around the ad placeholder; all three ad setters check
	 * it so the placeholder is inserted at most once.
	 */
	boolean adsLoaded = false;
	AdCallback adListener = new AdCallback() {
		@Override
		public void onAdFailed() {
			if (MusicListAdapter2.this.facebookAd != null) {
				MusicListAdapter2.this.facebookAd.t();
				MusicListAdapter2.this.facebookAd = null;
			}
			final ApplicationPreferences applicationPreferences = ApplicationPreferences
					.getInstance(App.getAppContext());
			// The callback is set before the request so that the Google result reaches
			// contentAdListener.
			AdMobNativeAdManager.getInstance().callback = contentAdListener;
			String adUnit = applicationPreferences.getNativeAdId(AdProvider.Google, AdFormat.MUSIC_BROWSE);
			AdMobNativeAdManager.getInstance().requestAd(host, adUnit);
		}

		@Override
		public void onAdClosed() {
		}

		@Override
		public void onAdLoaded(final com.facebook.ads.l facebookAd) {
			// Ad callbacks change adapter contents, so the update is posted to the UI thread
			// before the list is refreshed.
			host.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MusicListAdapter2.this.setFacebookAd(facebookAd);
					MusicListAdapter2.this.notifyDataSetChanged();
				}
			});
		}
	};

	AdLoadListener contentAdListener = new AdLoadListener() {
		@Override
		public void onContentAdLoaded(final NativeContentAd ad) {
			host.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MusicListAdapter2.this.setContentAd(ad);
					MusicListAdapter2.this.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onAppInstallAdLoaded(final NativeAppInstallAd ad) {
			host.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MusicListAdapter2.this.setInstallAd(ad);
					MusicListAdapter2.this.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onAdFailed() {
			// Clears adsLoaded and destroys any held Google ads, so getView stops rendering them.
			adsLoaded = false;
			if (contentAd != null) {
				contentAd.destroy();
				contentAd = null;
			}
			if (installAd != null) {
				installAd.destroy();
				installAd = null;
			}
		}
	};

	/**
	 * Same rebuild as setFacebookAd, but an earlier ad reference is simply overwritten without
	 * being destroyed first.
	 */
	public synchronized final void setContentAd(NativeContentAd nativeAd) {
		if (nativeAd != null && canShowAds()) {
			contentAd = nativeAd;
			if (!adsLoaded) {
				SparseArray newMap = rowsByPosition.clone();
				int curPlayingPosition = playingPosition;
				boolean isCheckable = checkable;

				resetState();

				playingPosition = curPlayingPosition;
				checkable = isCheckable;

				for (int i = 0; i < newMap.size() + 1; ++i) {
					MediaItem2 mi = null;
					if (i == (totalCount - 1)) {
						mi = new MediaItem2("");
					} else if (i < (totalCount - 1)) {
						mi = (MediaItem2) newMap.get(i);
					} else {
						mi = (MediaItem2) newMap.get(i - 1);
					}

					mi.index = i;
					addRow(mi);
				}
				adsLoaded = true;
			}
		}
	}

	/**
	 * Same rebuild as setContentAd; getView renders this ad with its icon rather than an image
	 * list.
	 */
	public synchronized final void setInstallAd(NativeAppInstallAd nativeAd) {
		if (nativeAd != null && canShowAds()) {
			installAd = nativeAd;
			if (!adsLoaded) {
				SparseArray newMap = rowsByPosition.clone();
				int curPlayingPosition = playingPosition;
				boolean isCheckable = checkable;

				resetState();

				playingPosition = curPlayingPosition;
				checkable = isCheckable;

				for (int i = 0; i < newMap.size() + 1; ++i) {
					MediaItem2 mi = null;
					if (i == (totalCount - 1)) {
						mi = new MediaItem2("");
					} else if (i < (totalCount - 1)) {
						mi = (MediaItem2) newMap.get(i);
					} else {
						mi = (MediaItem2) newMap.get(i - 1);
					}

					mi.index = i;
					addRow(mi);
				}
				adsLoaded = true;
			}
		}
	}

	/**
	 * Only the album title view follows the visible flag; the artwork, default artwork, artist and
	 * year/genre views are always hidden.
	 */
	final void setHeaderVisible(boolean visible) {

		rootView.findViewById(R.id.musicListViewArtworkAlbums).setVisibility(visible ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.musicListViewArtwork).setVisibility(View.GONE);
		rootView.findViewById(R.id.musicListViewArtworkDefault).setVisibility(View.GONE);
		rootView.findViewById(R.id.musicListViewArtworkArtists).setVisibility(View.GONE);
		rootView.findViewById(R.id.musicListViewYearGenre).setVisibility(View.GONE);
	}

	// To prevent rows from being added more than once.
	final void addRow(MediaItem2 mitem) {
		// Rows whose index is already stored are ignored, which keeps repeated loads and the ad
		// rebuild from duplicating items.
		if (rowsByPosition.indexOfKey(mitem.index) < 0) {
			// The first row carries the parent's title and id, so the header and cloud controls
			// are set up only when index 0 is added.
			if (mitem.index == 0) {
				if (!TextUtils.isEmpty(mitem.parentTitle)) {
					// The header title is set only when the header is enabled and the current
					// content browser's source is not Local.
					if (headerEnabled && host.getLayoutManager().getCurrentContentBrowserController() != null && host.getLayoutManager().getCurrentContentBrowserController().getMediaSource() != MediaSource.Local) {
						View header = rootView;
						if (header != null) {
							TextView textView = (TextView) header.findViewById(R.id.musicListViewArtworkAlbums);
							if (textView != null) {
								textView.setText(mitem.parentTitle);
							}
						}
						setHeaderVisible(true);
					}
				}
				// The download and sync handlers below read this field when they run, not when
				// they are created.
				currentMediaId = mitem.parentId;
				if (mediaSource == MediaSource.CL_Cloud) {
					final View syncSwitch = rootView.findViewById(R.id.musicListViewSyncSwitch);
					final TextView syncText = (TextView) rootView.findViewById(R.id.musicListSyncSwitchText);

					final View download = rootView.findViewById(R.id.musicListViewDownload);
					download.setVisibility(View.VISIBLE);
					download.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Shows the download progress dialog, when the layout manager is
							// available, before asking syncController to open the current media.
							LayoutManager manager = (LayoutManager) host.getJavaScriptInterface("HUFLAYOUTMANAGER");
							if (manager != null) {
								manager.popDownloadProgressDialog(0, 0);
							}
							syncController.open(currentMediaId);
						}
					});

					// Shared between the switch's click handler on the UI thread and the result
					// callback, which may run elsewhere; it stays null until a result arrives.
					final AtomicReference<SyncState> stateRef = new AtomicReference<SyncState>();
					syncSwitch.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Toggles between UNSYNC and SYNCING: UNSYNC becomes SYNCING, and any
							// other value, including null before the first result, becomes UNSYNC.
							SyncState state = stateRef.get() == SyncState.UNSYNC ? SyncState.SYNCING : SyncState.UNSYNC;
							stateRef.set(state);
							syncController.openWithInfo(currentMediaId, state);
							boolean isSync = state == SyncState.SYNCING;
							syncSwitch.setSelected(isSync);
							syncText.setSelected(isSync);
							syncText.setText(isSync ? R.string.Auto_Sync : R.string.Sync);
						}
					});
					// Requests the current sync state; the switch and its label stay hidden until
					// this reports a result or an error.
					syncController.openWithCallback(currentMediaId, new ResultCallback2() {
						@Override
						public void onError(Object result) {
							host.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									syncSwitch.setVisibility(View.VISIBLE);
									syncText.setVisibility(View.VISIBLE);
								}
							});

						}

						@Override
						public void onResult(Object result) {
							// Any state other than UNSYNC is shown as auto sync.
							stateRef.set((SyncState) result);
							host.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									boolean isSync = stateRef.get() != SyncState.UNSYNC;
									syncSwitch.setSelected(isSync);
									syncText.setSelected(isSync);
									syncText.setText(isSync ? R.string.Auto_Sync : R.string.Sync);
									syncSwitch.setVisibility(View.VISIBLE);
									syncText.setVisibility(View.VISIBLE);
								}
							});
						}
					});
				}
			}
			// This flag drives the new-content badge in getView.
			mitem.selectedFlag = NewMediaTracker.getInstance(host).hasNewContentFor(mitem.itemId, mitem.index);
			rowsByPosition.put(mitem.index, mitem);
			// The static dialog flag is recomputed for each added row, and the playlist is
			// reordered only when it is set and reorder mode is on.
			MusicPlaylistView.dialogShowing = MusicPlaylistView.isAddItemPosition(mitem.index);
			super.add(mitem);
			if (MusicPlaylistView.dialogShowing && MusicPlaylistView.reorderMode) {
				MusicPlaylistView.reorderPlaylist();
			}
		}
	}

	/**
	 * Only rows currently on screen hold the tagged indicator; rows bound later pick up the new
	 * playingPosition in getView.
	 */
	final void setPlayingRow(int position) {
		// If currently playing row is visible, hide it
		View view = listView.findViewWithTag("playing_" + this.playingPosition);
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}

		// Now show the one that's playing now
		this.playingPosition = position;
		view = listView.findViewWithTag("playing_" + this.playingPosition);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.d(TAG, "notifyDataSetChanged");
	}

	/**
	 * rowId is boxed to an Integer, so indexOf compares by value.
	 */
	final boolean isChecked(int rowId) {
		return (checkedPositions.indexOf(rowId) != -1);
	}

	/**
	 * Turning checking off also clears all checked positions. Only visible rows are updated here,
	 * ad rows are skipped because they have no checkbox, and other rows get the setting when
	 * getView binds them.
	 */
	final void setCheckable(boolean doCheckable) {
		this.checkable = doCheckable;
		int enabledVisibility = doCheckable ? View.VISIBLE : View.INVISIBLE;

		if (!this.checkable) {
			checkedPositions.clear();
		}

		int count = listView.getChildCount();
		for (int i = 0; i < count; i++) {
			View rowView = listView.getChildAt(i);
			if (rowView == null)
				continue;

			RowHolder holder = (RowHolder) rowView.getTag();
			if (holder != null && !holder.isAdRow)
				holder.checkBox.setVisibility(enabledVisibility);
		}
	}

	/**
	 * Clears rows, checks and the playing row, then refreshes the list; the ad setters call this
	 * before re-adding every row.
	 */
	final void resetState() {
		playingPosition = -1;
		checkable = false;
		checkedPositions.clear();
		rowsByPosition.clear();
		super.clear();
		notifyDataSetChanged();
	}

	/**
	 * Reports the position stored in the holder, which getView has already shifted for rows after
	 * the ad.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				RowHolder holder = (RowHolder) v.getTag();
				if (holder == null) {
					Log.w(TAG, "Row clicked, but w/o holder to know rowId");
				} else {
					Log.v(TAG, "onClick: " + holder.position);
					listener.onItemClicked(holder.position);
				}
			}
		}
	};

	private View.OnClickListener checkboxClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				String checkboxTag = (String) v.getTag();
				if (TextUtils.isEmpty(checkboxTag)) {
					Log.w(TAG, "Checkbox clicke, but rowId is unknown");
				} else {
					// Removes the seven-character "chkbox_" prefix, so a tag of "chkbox_12"
					// reports row 12 as a click.
					int rowId = Integer.parseInt(checkboxTag.substring(7));
					listener.onItemClicked(rowId);
				}
			}
		}
	};
	/**
	 * The long click counts as handled only when a listener exists and the row has a holder.
	 */
	private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			boolean eventHandled = false;
			if (listener == null) {
			} else {
				RowHolder holder = (RowHolder) v.getTag();
				if (holder == null) {
					Log.w(TAG, "Row clicked, but w/o holder to know rowId");
				} else {
					Log.v(TAG, "onLongClick: " + holder.position);
					listener.onItemLongClicked(holder.position);
					eventHandled = true;
				}
			}
			return eventHandled;
		}
	};
}
