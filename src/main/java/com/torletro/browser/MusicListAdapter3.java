/*
 * Shows music tracks in a ListView as grouped rows: one row per album, or one row per entry in the
 * folder categories. Each album row has a header with artwork, title, subtitle and year/genre,
 * plus an inline list of track detail views that may include one native ad. addTrack fills
 * parallel per-row lists (albumKeys, artistNames, albumNames, groups) and itemsById, and getView
 * renders groups.get(position) from them. Artwork comes from a shared cache, and misses are queued
 * on a background decode thread. Checked track indexes are kept in checkedIds under lock, and
 * clicks are passed to callback as track indexes. The expected order of calls is attach, then
 * setActive, then addTrack per track, with reset or resetWithReload to start over and detach to
 * tear down.
 */
package com.torletro.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.MediaUtils;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The ArrayAdapter base holds only the first track of each group, added by addTrack, so its count
 * equals the number of rows; everything else about a row lives in the parallel lists below at the
 * same position.
 */
class MusicListAdapter3 extends ArrayAdapter {

  static final String TAG = MusicListAdapter3.class.getSimpleName();
  final HufHost host;
  final ListView listView;
  String category;
  /**
   * Shared bitmap cache looked up by thumbPath in getView and prefetchArtwork; decoded thumbnails
   * are requested from artworkThread when it misses.
   */
  com.torletro.cache.AlbumArtCache artworkLoader = null;
  /**
   * Receives track indexes (MediaItem2.index values) from every click handler; while it is null,
   * clicks, long clicks and select-all do nothing.
   */
  ItemListener callback = null;
  CloudListener loadTask = null;
  /**
   * When true, getView keeps the artwork already bound to a recycled holder that still shows the
   * same position; setPlaying(..., false) sets it, and scrolling, touch release and reset clear
   * it.
   */
  boolean reloadArt = false;
  /**
   * Shows a checkbox on every track detail view, and in playlist mode also on the row itself.
   */
  boolean editMode = false;
  /**
   * Number of tracks added so far, which is also the index given to the next track, so indexes run
   * 0 to rowCount - 1 in the order tracks were added.
   */
  int rowCount = 0;
  /**
   * Track index of the playing item, or -1 for none; the playing marker needs this and
   * playingAlbum to match the same track.
   */
  int playingIndex = -1;
  private String playingAlbum = ""; // album of current playing track

  /**
   * Set by addRowDetails2 to the group position it last rendered; scroll idle and setActive
   * prefetch artwork from this position onward.
   */
  int lastClickedPosition = -1;

  private View footerView = null;
  /**
   * Set when resetWithReload(true) replaces the artwork thread.
   */
  boolean needsReload = false;
  /**
   * checkedChanged tells that the checked rows changed since the last redraw; keepCheckedState
   * keeps the checked rows over the next mode change.
   */
  boolean checkedChanged = false;
  boolean keepCheckedState = false;
  /**
   * While false, getView shows placeholders for cache misses but queues no thumbnail decodes.
   */
  private boolean active = false;
  /**
   * In playlist mode rows get the long-click handler and a playlist index label that the handlers
   * parse back into a track index.
   */
  boolean playlistMode = false;

  /**
   * Monitor for checkedIds and albumCheckedIds; isIdChecked and the render paths take it before
   * reading or changing them.
   */
  java.lang.Object lock = new Object();
  /**
   * Album string per row; in folder categories every track adds an entry, so duplicates occur
   * there and indexOf returns the first match.
   */
  ArrayList albumKeys = new ArrayList();
  /**
   * Subtitle per row; in file mode it becomes the Various Artists string once a track of that
   * album has a different artist.
   */
  private ArrayList artistNames = new ArrayList();
  private ArrayList albumNames = new ArrayList();
  /**
   * One ArrayList of MediaItem2 per row, in add order; element 0 supplies the row header.
   */
  ArrayList groups = new ArrayList();
  /**
   * Integer track indexes currently checked; additions check indexOf first, so no index appears
   * twice.
   */
  ArrayList checkedIds = new ArrayList();
  /**
   * Maps each track index to its MediaItem2, used to find the album of the playing or checked
   * track.
   */
  SparseArray itemsById = new SparseArray();
  private java.util.ArrayList albumCheckedIds = new ArrayList(); // checked ids within one album
  /**
   * Pool of inflated track detail views reused round-robin by addRowDetails2; it grows to at most
   * 200 entries.
   */
  private java.util.ArrayList rowDetailCache = new ArrayList();
  /**
   * Starting at -1, the update ((c % 199) + 1) yields 0, 1, ... 199, then wraps to 1, so pool
   * slots 1 to 199 are reused after the first pass.
   */
  private int rowDetailCursor = -1;
  /**
   * Started in the constructor and interrupted by reset and detach; resetWithReload(true) creates
   * a new instance, since a Java Thread can be started only once.
   */
  private ThumbnailDecodeThread artworkThread = new ThumbnailDecodeThread(this);

  /**
   * Values of category that pick the layout: MODE_FOLDER and MODE_DMS_FOLDER give one track-style
   * row per entry, and MODE_BROWSE_BY_FOLDER mixes folder rows with bare music file rows.
   */
  private final String MODE_FILE = "music_file";
  private final String MODE_FOLDER = "music_folder";
  private final String MODE_DMS_FOLDER = "dms_folder";
  private final String MODE_BROWSE_BY_FOLDER = "music_browseByFolder";

  // parent id
  private final String ID_LOCAL_ARTIST = "id_medialibrary_music_localmedia_artist";
  /**
   * Rows whose first track has one of the artist or playlist parent ids compared in getView show a
   * song count as subtitle instead of an artist name.
   */
  private final String ID_LOCAL_ALBUM = "id_medialibrary_music_localmedia_album";
  private final String ID_LOCAL_PLAYLIST = "id_medialibrary_music_playlist";
  private final String ID_CLOUD_ARTIST = "id_cloud_music_media_artist";
  private final String ID_CLOUD_PLAYLIST = "id_cloud_playlists_music";

  /**
   * Set on the UI thread by nativeAdListener; addRowDetails2 prefers it over either Google ad.
   */
  com.facebook.ads.l fbNativeAd;
  /**
   * Used only when fbNativeAd is null; appInstallAd is used only when both others are null.
   */
  NativeContentAd contentAd; // Google
  NativeAppInstallAd appInstallAd;
  private com.torletro.util.FbNativeAdManager nativeAdLoader = null;
  /**
   * One-based slot within a group's track list where the ad is inserted; a value of 0 or less
   * disables ads through canShowNativeAd.
   */
  private int nativeAdPosition = 0;
  boolean adRequestPending = false;
  /**
   * Set by rowClickListener when the clicked row's title equals the Unknown Artist string; while
   * true, addRowDetails2 inserts no ad.
   */
  boolean unknownArtistSelected = false;
  /**
   * getView resets it to false whenever it binds an album row outside edit mode, so one click is
   * accepted per redraw.
   */
  boolean albumClickBusy = false; // prevent multiple clicks
  /**
   * Add shows a select-all checkbox on album rows; Edit together with editMode greys album rows
   * out.
   */
  ItemMode viewMode = ItemMode.Normal;
  /**
   * Incremented in addTrack once per item whose isMusicFile is true, and reset to 0 by
   * resetWithReload.
   */
  int folderCount = 0;

  /**
   * First ad source; its failure handler falls back to requesting a Google native ad delivered to
   * nativeAdCallback.
   */
  com.torletro.util.AdCallback nativeAdListener = new com.torletro.util.AdCallback() {

    @Override
    public void onAdLoaded(final com.facebook.ads.l ad) {
      // The assignment is posted to the UI thread, the thread on which getView and addRowDetails2
      // read fbNativeAd.
      host.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          fbNativeAd = ad;
        }
      });
    }

    @Override
    public void onAdFailed() {
      // Any previously held ad is released first, then nativeAdCallback is registered on the AdMob
      // manager singleton before the request, so the result reaches this adapter.
      if (fbNativeAd != null) {
        fbNativeAd.t();
        fbNativeAd = null;
      }
      // request Google AdMob Native Ad
      com.torletro.wonton.ApplicationPreferences appPref =
          com.torletro.wonton.ApplicationPreferences.getInstance(App.getAppContext());
      com.torletro.util.AdMobNativeAdManager.getInstance().callback = nativeAdCallback;
      // The ad unit id comes from application preferences for the Google provider and the
      // music-browse format.
      String adUnitId = appPref.getNativeAdId(com.torletro.wonton.AdProvider.Google, com.torletro.wonton.AdFormat.MUSIC_BROWSE);
      com.torletro.util.AdMobNativeAdManager.getInstance().requestAd(host, adUnitId);
    }

    @Override
    public void onAdClosed() {
      // no-op, ignore
    }

  };
  /**
   * Second ad source; a loaded content or app-install ad is stored on the UI thread and appears
   * the next time an album row is drawn.
   */
  com.torletro.util.AdLoadListener nativeAdCallback = new com.torletro.util.AdLoadListener() {

    @Override
    public void onContentAdLoaded(final NativeContentAd ad) {
      host.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          contentAd = ad;
        }
      });
    }

    @Override
    public void onAppInstallAdLoaded(final NativeAppInstallAd ad) {
      host.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          appInstallAd = ad;
        }
      });
    }

    @Override
    public void onAdFailed() {
      // A failure destroys both held Google ads, so addRowDetails2 stops inserting them until a
      // new one loads.
      adRequestPending = false;
      if (contentAd != null) {
        contentAd.destroy();
        contentAd = null;
      }
      if (appInstallAd != null) {
        appInstallAd.destroy();
        appInstallAd = null;
      }
    }

  };
  /**
   * Created in addRowDetails2 and created again whenever it is not a child of the current ad
   * view's root layout.
   */
  private com.facebook.ads.b adChoicesView;
  /**
   * When set, setActive posts a scroll that selects the row containing the playing track.
   */
  boolean scrollPending = false;

  /**
   * Binds the row layout, looks up the shared artwork cache, reads the ad slot from preferences,
   * installs the scroll and touch listeners and starts the artwork thread.
   */
  MusicListAdapter3(HufHost host, ListView listView) {
    super(host, R.layout.music_listview_row);
    Log.i(TAG, "ListViewAdapter");
    this.host = host;
    artworkLoader = com.torletro.cache.AlbumArtCache.getInstance(this.host);
    this.listView = listView;

    // Read once here, so a later preference change takes effect only in a new adapter.
    nativeAdPosition =
        com.torletro.wonton.ApplicationPreferences.getInstance(this.host.getApplicationContext())
            .getNativeAdMusicPos();
    this.listView.setScrollingCacheEnabled(false); // turn off listview's built-in anim cache
    this.listView.setRecyclerListener(new android.widget.AbsListView.RecyclerListener() {
      @Override
      public void onMovedToScrapHeap(View view) {
        if (reloadArt) {
        }
      }
    });
    this.listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

      @Override
      public void onScroll(
          android.widget.AbsListView view, int firstVisible, int visibleCount, int totalCount) {
      }

      // Any non-idle state clears reloadArt so rows rebound during the scroll refresh their art;
      // when scrolling stops, up to 20 rows from lastClickedPosition are prefetched.
      @Override
      public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
        if (scrollState != 0) {
          reloadArt = false;
        } else if (scrollState == android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          prefetchArtwork(lastClickedPosition);
        }
      }
    });
    // Releasing a touch also clears reloadArt; returning false leaves the event to the ListView's
    // own handling.
    this.listView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          reloadArt = false;
        }
        return false;
      }
    });
    // The decode thread runs for the adapter's lifetime and gets the highest thread priority right
    // after starting.
    artworkThread.start();
    artworkThread.setPriority(Thread.MAX_PRIORITY);
  }

  /**
   * Ads need both a network connection and a positive slot; for example, with nativeAdPosition 0
   * this is false even when online.
   */
  public boolean canShowNativeAd() {
    return com.torletro.huf4android.DisplayUtils.isNetworkAvailable(host) && nativeAdPosition > 0;
  }

  /**
   * Activating prefetches rows 0 to 19 and, if a scroll is pending, selects the row of the playing
   * track: playingIndex maps through itemsById to the track's album, and the album's albumKeys
   * index is the row, e.g. track 5 in the album at index 2 selects row 2. A missing track selects
   * row 0.
   */
  synchronized void setActive(boolean active) {
    this.active = active;
    if (this.active) {
      prefetchArtwork(0);
      if (this.scrollPending) {
        listView.clearFocus();
        // Posting runs the selection on a later UI-thread pass, after messages already queued for
        // the list.
        listView.post(new Runnable() {
          public void run() {
            Log.i(TAG, "need Scroll to saved index: " + playingIndex);
            if (playingIndex < rowCount) {
              int albumIndex =
                  albumKeys != null && itemsById != null && itemsById.get(playingIndex) != null
                      ? albumKeys.indexOf(((MediaItem2) itemsById.get(playingIndex)).album)
                      : 0;
              listView.setSelection(albumIndex);
              scrollPending = false;
            }
          }
        });
      }
    }

    // This block runs whether or not the adapter is active, for every non-null category except the
    // two DMS ones, and repeats the same playing-row selection.
    if (this.scrollPending) {
      if (this.category != null && (!this.category.equals("music_dms_file") && !this.category.equals("music_dms_folder"))) {
        listView.clearFocus();
        listView.post(new Runnable() {
          @Override
          public void run() {
            Log.i(TAG, "need Scroll to saved index: " + playingIndex);
            if (playingIndex < rowCount) {
              int albumIndex = (albumKeys != null && itemsById != null && itemsById.get(playingIndex) != null) ? albumKeys
                  .indexOf(((MediaItem2) itemsById.get(playingIndex)).album)
                  : 0;
              listView.setSelection(albumIndex);
              scrollPending = false;
            }
          }
        });
      }
    }
  }

  /**
   * position is a row index into groups, and data is that row's first track. drawTrackView is true
   * for MODE_FOLDER, MODE_DMS_FOLDER and folder entries when browsing by folder; such rows show
   * the track title and take row clicks. All other rows are album rows that show the album name
   * and an inline track list, e.g. category "music_file" gives an album row.
   */
  public View getView(final int position, View convertView, ViewGroup parent) {
    Log.d(TAG, "getView() position=" + position);
    ViewHolder3 vh;
    MediaItem2 data = (MediaItem2) ((ArrayList) groups.get(position)).get(0); // first track for an album
    boolean isDmsMode = "dms_folder".equals(category);
    boolean bIsBrowseByFolderCategory = MODE_BROWSE_BY_FOLDER.equals(category);
    boolean drawTrackView =
        category != null
            ? ((category.compareTo(MODE_FOLDER) == 0 || category.compareTo(MODE_DMS_FOLDER) == 0 || (bIsBrowseByFolderCategory && !data.isMusicFile)) ? true
                : false)
            : false;
    // A view is inflated only when there is none to recycle; the holder is stored as its tag, so
    // recycled views keep their looked-up children.
    if (convertView == null) {
      Log.d(TAG, "getView() new rowView");
      LayoutInflater inflater =
          (LayoutInflater) this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.music_listview_row, parent, false);
      convertView.setDrawingCacheEnabled(false);
      vh = new ViewHolder3(this);
      vh.container = (RelativeLayout) convertView.findViewById(R.id.musicHeader);
      vh.thumbnailView = (ImageView) convertView.findViewById(R.id.musicListViewArtwork);
      vh.iconView = (ImageView) convertView.findViewById(R.id.musicListViewArtworkDefault);
      vh.titleView = (TextView) convertView.findViewById(R.id.musicListViewArtworkAlbums);
      vh.subtitleView = (TextView) convertView.findViewById(R.id.musicListViewArtworkArtists);
      vh.checkBox = (CheckBox) convertView.findViewById(R.id.musicListViewPlaylistCheckBox);
      vh.rowLayout = (RelativeLayout) convertView.findViewById(R.id.musicListViewNew);
      vh.itemView = convertView;
      convertView.setTag(vh);

    }
    vh = (ViewHolder3) convertView.getTag();

    if (playlistMode) {
      convertView.setOnLongClickListener(rowLongClickListener);
      // The playlist index label is what rowLongClickListener and the folder-mode checkbox handler
      // parse back into a track index.
      setTextById(vh.itemView, R.id.musicListViewPlaylistIndex, "" + data.index);
    }

    if (playlistMode && editMode) {
      vh.checkBox.setOnClickListener(checkBoxClickListener);
      // The "chkbox_<index>" tag lets selectAllClickListener find this box with findViewWithTag;
      // its checked state is read under lock.
      vh.checkBox.setTag("chkbox_" + data.index);
      vh.checkBox.setVisibility(View.VISIBLE);
      boolean check = false;
      synchronized (lock) {
        check = (checkedIds.indexOf(Integer.valueOf(data.index)) != -1);
        Log.d(TAG, "[ListView] getView() data.id = " + data.index + ", check = " + check);
        vh.checkBox.setChecked(check);
      }
    } else {
      vh.checkBox.setVisibility(View.GONE);
    }

    // Art is left untouched when reloadArt is set and the holder already shows this position, and
    // for music files when browsing by folder, whose header is hidden further down.
    if ((reloadArt && vh.position == position)
        || (bIsBrowseByFolderCategory && data.isMusicFile)) {
    } else {
      vh.position = position;
      // A cached, unrecycled bitmap is shown at once, fading from 0.2 to full opacity over 400 ms.
      Bitmap thumbnail = artworkLoader.get(data.thumbPath);
      if (thumbnail != null && !thumbnail.isRecycled()) {
        vh.thumbnailView.setImageBitmap(thumbnail);
        vh.iconView.setVisibility(View.INVISIBLE);
        vh.thumbnailView.setVisibility(View.VISIBLE);
        vh.thumbnail = thumbnail;
        // fade in thumbnail
        Animation animation = new AlphaAnimation(0.2F, 1.0F);
        animation.setDuration(400L);
        vh.thumbnailView.startAnimation(animation);
      } else {
        // On a cache miss, DMS rows and local folders get the folder icon and everything else the
        // music icon, and the art view is emptied.
        if (isDmsMode || (bIsBrowseByFolderCategory && !data.isMusicFile)) {
          vh.iconView.setImageResource(R.drawable.browser_folder);
        } else {
          vh.iconView.setImageResource(R.drawable.browser_music_list);
        }
        vh.iconView.setVisibility(View.VISIBLE);
        vh.thumbnailView.setVisibility(View.INVISIBLE);
        if (vh.thumbnailView.getDrawable() != null) { // free bitmap
          vh.thumbnailView.getDrawable().setCallback(null);
        }
        vh.thumbnailView.setImageDrawable(null);
        // The holder only drops its reference once the bitmap is cleared from the ImageView; the
        // bitmap belongs to the shared cache and may still be drawn by other views.
        if (vh.thumbnail != null) {
          vh.thumbnail = null;
        }
        // Decodes are queued only while active and only when a thumbPath exists; otherwise the
        // placeholder stays.
        if (active && !TextUtils.isEmpty(data.thumbPath)) {
          // position is used as an id
          artworkThread.requestThumbnail(data.thumbPath, position, true);
        }
      }

      // Folder browsing uses the small art size and every other mode the normal size; the art view
      // and the placeholder always get the same square size, so they fill the same box.
      try {
        ViewGroup.LayoutParams thumbnailParam = vh.thumbnailView.getLayoutParams();
        ViewGroup.LayoutParams iconParam = vh.iconView.getLayoutParams();
        if (bIsBrowseByFolderCategory) {
          thumbnailParam.width =
              host.getResources()
                  .getDimensionPixelSize(R.dimen.music_listView_albumArt_size_small);
          thumbnailParam.height =
              host.getResources()
                  .getDimensionPixelSize(R.dimen.music_listView_albumArt_size_small);
          iconParam.width =
              host.getResources().getDimensionPixelSize(R.dimen.music_listView_albumArt_size_small);
          iconParam.height =
              host.getResources().getDimensionPixelSize(R.dimen.music_listView_albumArt_size_small);
          vh.thumbnailView.setLayoutParams(thumbnailParam);
          vh.iconView.setLayoutParams(iconParam);
        } else {
          thumbnailParam.width =
              host.getResources().getDimensionPixelSize(R.dimen.music_listView_albumArt_size);
          thumbnailParam.height =
              host.getResources().getDimensionPixelSize(R.dimen.music_listView_albumArt_size);
          iconParam.width =
              host.getResources().getDimensionPixelSize(R.dimen.music_listView_albumArt_size);
          iconParam.height =
              host.getResources().getDimensionPixelSize(R.dimen.music_listView_albumArt_size);
          vh.thumbnailView.setLayoutParams(thumbnailParam);
          vh.iconView.setLayoutParams(iconParam);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    // Track-style rows handle the whole row click; album rows clear it and use the header click
    // listeners set further down.
    if (drawTrackView) {
      convertView.setOnClickListener(rowClickListener);
      vh.titleView.setText(data.title);
    } else {
      convertView.setOnClickListener(null);
      vh.titleView.setText(data.album);
    }

    // Dms mode
    if ("dms_folder".equals(category)) {
      vh.container.setVisibility(View.VISIBLE);
      vh.subtitleView.setVisibility(View.INVISIBLE);
      vh.subtitleView.setText("");
    } else if (bIsBrowseByFolderCategory && !data.isMusicFile) {
      // Local folder mode
      vh.container.setVisibility(View.VISIBLE);
      vh.subtitleView.setVisibility(View.VISIBLE);

      // The subtitle joins folder and song counts with the resource strings, e.g. folderCount 2
      // and childCount 3 give "2 <Folder> 3 <Songs>", childCount 1 uses the singular, and both
      // zero show Folder_empty.
      String strFolderResult = "";
      if (data.childCount == 0 && data.folderCount == 0) {
        strFolderResult = host.getResources().getString(R.string.Folder_empty);
        vh.subtitleView.setText(strFolderResult);
      } else {
        if (data.folderCount > 0) {
          strFolderResult =
              strFolderResult
                  + data.folderCount
                  + " "
                  + host.getResources().getString(R.string.Folder)
                  + " ";
        }

        if (data.childCount > 0) {
          if (data.childCount == 1) {
            strFolderResult =
                strFolderResult
                    + data.childCount
                    + " "
                    + host.getResources().getString(R.string.Song);
          } else {
            strFolderResult =
                strFolderResult
                    + data.childCount
                    + " "
                    + host.getResources().getString(R.string.Songs);
          }
        }

        vh.subtitleView.setText(strFolderResult);
      }
    } else if (bIsBrowseByFolderCategory && data.isMusicFile) {
      // Music files in folder browsing show no header at all.
      vh.container.setVisibility(View.GONE);
    } else {
      vh.container.setVisibility(View.VISIBLE);
      vh.subtitleView.setVisibility(View.VISIBLE);
      // Cloud artist/album, cloud playlist mode
      // Parent id
      if (data.parentId != null
          && (data.parentId.compareTo(ID_LOCAL_ARTIST) == 0
              || data.parentId.compareTo(ID_LOCAL_PLAYLIST) == 0
              || data.parentId.compareTo(ID_CLOUD_PLAYLIST) == 0 || data.parentId
                .compareTo(ID_CLOUD_ARTIST) == 0)) {
        // For the four artist or playlist parent ids the subtitle is a song count, with the
        // singular only for exactly 1, so 0 reads "0 <Songs>"; other rows show this row's
        // artistNames entry.
        if (data.childCount == 1) {
          String strSong = host.getResources().getString(R.string.Song);
          vh.subtitleView.setText(data.childCount + " " + strSong);
        } else {
          String strSong = host.getResources().getString(R.string.Songs);
          vh.subtitleView.setText(data.childCount + " " + strSong);
        }
      } else { // Local artist/album mode, cloud album
        vh.subtitleView.setText((CharSequence) (artistNames.get(position)));
      }

    }

    // year/genre
    if (convertView != null && !bIsBrowseByFolderCategory) {
      String genreYear = "";
      if (data.mediaSource != com.torletro.media.MediaSource.Local) {
        if (!TextUtils.isEmpty(data.genre)) {
          genreYear = data.genre;
        }
        if (data.mediaSource == com.torletro.media.MediaSource.CL_Cloud) {
          if (drawTrackView) {
            Button downloadButton =
                (Button) convertView.findViewById(R.id.musicListViewDownload);
            downloadButton.setVisibility(View.INVISIBLE);
          } else {
            Button downloadButton =
                (Button) convertView.findViewById(R.id.musicListViewDownload);
            downloadButton.setVisibility(View.VISIBLE);
            // The download takes every track of the captured row position, with album as caption
            // and filePath as path, shows a progress dialog sized to that count when the layout
            // manager interface exists, then starts a manual download and releases the manager.
            downloadButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                ArrayList mediaItems = new ArrayList();
                ArrayList group = (ArrayList) groups.get(position);
                if (group != null) {
                  for (int i = 0; i < group.size(); i++) {
                    MediaItem2 data = (MediaItem2) group.get(i);
                    com.torletro.media2.MediaItem mediaItem =
                        new com.torletro.media2.MediaItem();
                    mediaItem.caption = data.album;
                    mediaItem.path = data.filePath;
                    mediaItems.add(mediaItem);
                  }
                }
                LayoutManager popDialog =
                    (LayoutManager) host.getJavaScriptInterface("HUFLAYOUTMANAGER");
                if (popDialog != null) {
                  popDialog.popDownloadProgressDialog(mediaItems.size(), 0);
                }
                com.torletro.spark.download.DownloadManager downloadManager =
                    com.torletro.spark.download.DownloadManager.getInstance();
                downloadManager.downloadFiles(
                    mediaItems, com.torletro.spark.download.DownloadMode.MANUAL, null);
                downloadManager.release();
              }
            });
          }
        }
      } else { // Local Media
        Button downloadButton = (Button) convertView.findViewById(R.id.musicListViewDownload);
        downloadButton.setVisibility(View.GONE);
        if (!drawTrackView && Build.VERSION.SDK_INT >= 10) {
          genreYear = retrieveGenreAndYear(data.filePath);
        }
      }
      setTextById(convertView, R.id.musicListViewYearGenre, genreYear);
    } else if (bIsBrowseByFolderCategory) {
      setTextById(convertView, R.id.musicListViewYearGenre, "");
    }


    // onclick for album, artist, info
    if (!drawTrackView && !editMode) {
      albumClickBusy = false;
      // selected/unselected for album and artist
      convertView.findViewById(R.id.musicAlbum).setTag(Integer.valueOf(position));
      convertView.findViewById(R.id.musicAlbum).setOnClickListener(albumClickListener);

      convertView.findViewById(R.id.musicListViewArtworkAlbums).setTag(Integer.valueOf(position));
      convertView.findViewById(R.id.musicListViewArtworkAlbums).setOnClickListener(
          albumClickListener);

      convertView.findViewById(R.id.musicListViewArtworkArtists).setTag(Integer.valueOf(position));
      convertView.findViewById(R.id.musicListViewArtworkArtists).setOnClickListener(
          albumClickListener);

      convertView.findViewById(R.id.musicListViewYearGenre).setTag(Integer.valueOf(position));
      convertView.findViewById(R.id.musicListViewYearGenre).setOnClickListener(albumClickListener);
    } else {
      // not support for selected album/artist
      convertView.findViewById(R.id.musicAlbum).setOnClickListener(null);
      convertView.findViewById(R.id.musicAlbum).setClickable(false);

      convertView.findViewById(R.id.musicListViewArtworkAlbums).setOnClickListener(null);
      convertView.findViewById(R.id.musicListViewArtworkAlbums).setClickable(false);

      convertView.findViewById(R.id.musicListViewArtworkArtists).setOnClickListener(null);
      convertView.findViewById(R.id.musicListViewArtworkArtists).setClickable(false);

      convertView.findViewById(R.id.musicListViewYearGenre).setOnClickListener(null);
      convertView.findViewById(R.id.musicListViewYearGenre).setClickable(false);
    }

    // for album
    if (!drawTrackView && viewMode == ItemMode.Add) {
      // The "chkbox_all_<position>" tag is parsed by selectAllClickListener and searched for by
      // updateSelectAllCheckBox.
      convertView.findViewById(R.id.musicListViewPlaylistCheckBoxAll).setTag(
          "chkbox_all_" + position);
      convertView.findViewById(R.id.musicListViewPlaylistCheckBoxAll).setOnClickListener(
          selectAllClickListener);
      convertView.findViewById(R.id.musicListViewPlaylistCheckBoxAll).setVisibility(View.VISIBLE);
    } else {
      convertView.findViewById(R.id.musicListViewPlaylistCheckBoxAll).setVisibility(View.INVISIBLE);
    }

    // rowList view
    if (!drawTrackView) {
      // addRowDetails2 collects the checked tracks of this row into albumCheckedIds; the
      // select-all box is checked when their count equals the group size, e.g. 4 of 4, and the
      // list is cleared so the next row starts empty.
      addRowDetails2(convertView, position);
      if (viewMode == ItemMode.Add) {
        if (groups.get(position) != null) {
          ((CheckBox) convertView
              .findViewById(R.id.musicListViewPlaylistCheckBoxAll))
              .setChecked((albumCheckedIds.size() == ((ArrayList) groups.get(position)).size()));
        }
        albumCheckedIds.clear();
      }
    } else {
      ((ViewGroup) convertView.findViewById(R.id.musicListViewRowLists)).removeAllViews();
    }

    // Show "New" tag
    if (drawTrackView) {
      // The New badge shows only when the track is flagged and the preference is on; visibility is
      // changed only when it differs.
      if (data.selectedFlag && vh.rowLayout.getVisibility() != View.VISIBLE
          && com.torletro.wonton.ApplicationPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
        vh.rowLayout.setVisibility(View.VISIBLE);
      } else if (!data.selectedFlag && vh.rowLayout.getVisibility() != View.GONE) {
        vh.rowLayout.setVisibility(View.GONE);
      }
    } else {
      if (vh.rowLayout.getVisibility() != View.GONE) {
        vh.rowLayout.setVisibility(View.GONE);
      }
    }

    // Every recycled view passes through one of these branches, so grey state from Edit mode never
    // carries over to another row.
    if (editMode && !drawTrackView && viewMode == ItemMode.Edit) {
      convertView.setAlpha(0.7f);
      convertView.setBackgroundResource(R.color.color_folder_disable);
      convertView.setOnClickListener(null);
      convertView.setOnLongClickListener(null);
    } else {
      convertView.setAlpha(1.0f);
      convertView.setBackgroundColor(0);
    }

    return convertView;
  }

  @TargetApi(10)
  @SuppressWarnings("deprecation")
  private static String retrieveGenreAndYear(String filePath) {
    String strGenre = "";
    String strYear = "";
    String strResult = "";
    android.media.MediaMetadataRetriever metadataRetriever = null;
    try {
      metadataRetriever =
          new android.media.MediaMetadataRetriever();
      metadataRetriever.setDataSource(filePath);
      strGenre = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
      strYear = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      if (!TextUtils.isEmpty(strYear)) {
        if ("0".equals(strYear)) {
          strYear = "";
        }
      }
      strResult = TextUtils.isEmpty(strYear) ? "" : strYear;

      if (!TextUtils.isEmpty(strGenre)) {
        if (!TextUtils.isEmpty(strYear)) {
          strResult += ", ";
        }
        strResult += strGenre;
      }

      return strResult;
    } catch (Exception e) {
      Log.e(TAG, "retrieve genre and year failed");
    } finally {
      if (metadataRetriever != null) {
        try {
          metadataRetriever.release();
        } catch (Exception ex) {
        }
      }
    }
    return strResult;
  }

  /**
   * Folder categories, and views without a track index label, report the holder's row position; in
   * folder categories each track gets its own group at index rowCount, so that position equals the
   * track index there. Detail views report the index parsed from their label.
   */
  private View.OnClickListener rowClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      if (callback != null) {
        View v = view.findViewById(R.id.musicListViewIndex);
        boolean isFolderMode =
            category != null
                ? ((category.compareTo(MODE_FOLDER) == 0 || category.compareTo(MODE_DMS_FOLDER) == 0 || v == null) ? true
                    : false)
                : false;
        if (isFolderMode) {
          ViewHolder3 vHold = (ViewHolder3) view.getTag();
          int position = vHold.position;
          // check if Unknown artist is selected.
          String strName = vHold.titleView.getText().toString();
          String strUnknownArtist = App.getResString(R.string.Unknown_Artist);
          if (strUnknownArtist != null && strName.equals(strUnknownArtist)) {
            unknownArtistSelected = true;
          } else {
            unknownArtistSelected = false;
          }
          callback.onItemClicked(position);
        } else {
          TextView v2 = (TextView) view.findViewById(R.id.musicListViewIndex);
          String idStr = (String) v2.getText();
          callback.onItemClicked(Integer.parseInt(idStr));
        }
      }
    }
  };

  /**
   * In folder categories the checkbox's parent holds the playlist index label; otherwise the track
   * index label sits two levels up, on the detail view. Either way the parsed index goes to
   * onItemClicked.
   */
  private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      if (callback != null) {
        boolean isFolderMode =
            category != null
                ? ((category.compareTo(MODE_FOLDER) == 0 || category.compareTo(MODE_DMS_FOLDER) == 0) ? true
                    : false)
                : false;
        if (isFolderMode) {
          View parent = (View) view.getParent();
          if (parent != null) {
            TextView v = (TextView) parent.findViewById(R.id.musicListViewPlaylistIndex);
            String idStr = (String) v.getText();
            callback.onItemClicked(Integer.parseInt(idStr));
          }
        } else {
          View parent = (View) view.getParent();
          if (parent != null) {
            parent = (View) parent.getParent(); // up to 2 levels
            if (parent != null) {
              TextView v = (TextView) parent.findViewById(R.id.musicListViewIndex);
              String idStr = (String) v.getText();
              callback.onItemClicked(Integer.parseInt(idStr));
            }
          }
        }

      }
    }
  };

  /**
   * Playlist mode reads the playlist index label, other modes the track index label; returning
   * true consumes the long press, and false is returned only when there is no callback.
   */
  private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
    public boolean onLongClick(View view) {
      if (callback == null) {
        return false;
      } else {
        String idStr = "";
        if (playlistMode) {
          TextView v = (TextView) view.findViewById(R.id.musicListViewPlaylistIndex);
          idStr = (String) v.getText();
        } else {
          TextView v = (TextView) view.findViewById(R.id.musicListViewIndex);
          idStr = (String) v.getText();
        }
        callback.onItemLongClicked(Integer.parseInt(idStr));
      }
      return true;
    }
  };

  /**
   * Returns -1 for any text that is not an integer, e.g. "x" left after stripping "chkbox_all_",
   * and callers treat negative values as invalid.
   */
  private static int parseIntSafe(String strIndex) {
    int index = -1;

    try {
      index = Integer.parseInt(strIndex);
    } catch (Exception ex) {
    }

    return index;
  }

  /**
   * The busy flag is set before the position is checked and stays set until getView binds an album
   * row again, so repeated taps are ignored; a valid row plays by sending its first track's index.
   */
  private View.OnClickListener albumClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      if (callback == null) {
        return;
      }
      if (albumClickBusy) {
        return;
      }
      albumClickBusy = true;
      int position = parseIntSafe(view.getTag().toString());
      Log.d(TAG, "Press Album to play music. Index:" + position);

      if (position >= 0 && groups.size() > position && ((ArrayList) groups.get(position)).size() > 0) {
        callback.onItemClicked(((MediaItem2) ((ArrayList) groups.get(position)).get(0)).index);
      }
    }
  };

  /**
   * The box's new state is compared with each visible track checkbox of the row, and only
   * mismatched tracks are sent to onItemClicked; e.g. tracks 7, 8 and 9 with 8 already checked
   * send 7 and 9 when checking. Tracks whose box is not on screen are skipped.
   */
  private View.OnClickListener selectAllClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      if (callback == null) {
        return;
      }

      CheckBox checkBox = (CheckBox) view;
      int position = parseIntSafe(checkBox.getTag().toString().replace("chkbox_all_", ""));
      Log.d(TAG, "Press select all checkbox. Index:" + position);

      try {
        if (position >= 0 && groups != null && groups.size() > position && ((ArrayList) groups.get(position)).size() > 0) {
          boolean checked = checkBox.isChecked();
          for (int rowIndex = 0; rowIndex < ((ArrayList) groups.get(position)).size(); rowIndex++) {
            int itemId = ((MediaItem2) ((ArrayList) groups.get(position)).get(rowIndex)).index;
            CheckBox chkbox = (CheckBox) listView.findViewWithTag("chkbox_" + itemId);
            if (chkbox != null && chkbox.isChecked() != checked) {
              callback.onItemClicked(itemId);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  // Index of the list child showing the given row, or -1 if it is not visible
  int findVisibleRow(int position) {
    // For example, with first visible position 10, one header and position 12, the child index is
    // 12 - (10 - 1) = 3.
    int index = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
    return index < 0 || index >= listView.getChildCount() ? -1 : index;
  }

  /**
   * Clears all content without a fresh artwork thread; the interrupted thread object is kept.
   */
  synchronized void reset() {
    resetWithReload(false);
  }

  /**
   * Interrupts the decode thread and empties every per-row list, the checked set under lock and
   * the track map. With reload true it starts a new decode thread and sets needsReload; the final
   * notify redraws the list empty.
   */
  synchronized void resetWithReload(boolean reload) {
    Log.i(TAG, "reset: " + reload);
    artworkThread.interrupt();
    clear();
    editMode = false;
    rowCount = 0;
    playingIndex = -1;
    playingAlbum = "";

    lastClickedPosition = -1;
    reloadArt = false;
    albumKeys.clear();
    artistNames.clear();
    albumNames.clear();
    synchronized (lock) {
      checkedIds.clear();
    }

    // Each inner group list is emptied too, so any code still holding a group sees it empty.
    for (int i = 0; i < groups.size(); i++) {
      ((ArrayList) groups.get(i)).clear();
    }
    folderCount = 0;
    groups.clear();
    itemsById.clear();
    if (reload) {
      artworkThread = new ThumbnailDecodeThread(this);
      artworkThread.start();
      needsReload = true;
    }
    notifyDataSetChanged();
  }

  /**
   * The footer is added before setAdapter, as older platform versions require; passing false for
   * isSelectable keeps it from being selected.
   */
  synchronized void attach() {
    Log.i(TAG, "init");
    LayoutInflater inflater =
        (LayoutInflater) this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    footerView = inflater.inflate(R.layout.music_listview_footer, listView, false);
    listView.addFooterView(footerView, null, false);
    listView.setAdapter(this);
    listView.setVisibility(View.VISIBLE);
  }

  /**
   * Hides the list and undoes attach except for the adapter binding; the detail view pool is
   * dropped, so the next render inflates new views.
   */
  synchronized void detach() {
    Log.i(TAG, "uninit");
    listView.setVisibility(View.INVISIBLE);
    listView.removeFooterView(footerView);
    listView.setRecyclerListener(null);
    artworkThread.interrupt();
    rowDetailCache.clear();
  }

  /**
   * Rebuilds the row's track list inside its musicListViewRowLists container. With an ad, one
   * extra slot is added at nativeAdPosition - 1 and later slots read the track before them: for
   * slot 3 and 5 tracks, i = 2 is the ad and i = 3..5 show tracks 2..4. A 2-track group also
   * qualifies (2 >= 2), placing the ad last.
   */
  private void addRowDetails2(View convertView, int position) {
    Log.d(TAG, "addRowDetails() albumid = " + position);
    ViewGroup rowList = (ViewGroup) convertView.findViewById(R.id.musicListViewRowLists);
    rowList.removeAllViews();
    int trackCount = ((ArrayList) groups.get(position)).size();
    // Add Native Ad
    boolean containAd =
        canShowNativeAd() && trackCount >= nativeAdPosition - 1
            && !unknownArtistSelected
            && (fbNativeAd != null || contentAd != null || appInstallAd != null);
    if (containAd)
      trackCount++;
    for (int i = 0; i < trackCount; i++) {
      if (containAd && i == (nativeAdPosition - 1)) {
        // The ad from the first source wins; Google content and app-install ads are tried in that
        // order only when it is null.
        if (fbNativeAd != null) {
          LayoutInflater inflater =
              (LayoutInflater) this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View nativeAdView =
              inflater.inflate(R.layout.view_native_ad_music_browser, null, false);
          nativeAdView.setDrawingCacheEnabled(false);
          nativeAdView.setOnClickListener(null);
          nativeAdView.setOnLongClickListener(null);

          ImageView nativeAdIcon =
              (ImageView) nativeAdView.findViewById(R.id.nativeAdMusicListViewIcon);
          TextView nativeAdTitle =
              (TextView) nativeAdView.findViewById(R.id.nativeAdMusicListViewTitle);
          Button nativeAdCallToAction =
              (Button) nativeAdView.findViewById(R.id.nativeAdMusicListButton);
          View rootLayout = nativeAdView.findViewById(R.id.nativeAdMusicListView);
          nativeAdCallToAction.setText(fbNativeAd.j());
          nativeAdCallToAction.setVisibility(View.VISIBLE);
          nativeAdTitle.setText(fbNativeAd.h());

          com.facebook.ads.l.a(fbNativeAd.f(), nativeAdIcon);
          // The view is inserted as the root's first child, aligned top-right with 5 px top and 10
          // px right margins.
          if (adChoicesView == null || ((RelativeLayout) rootLayout).indexOfChild(adChoicesView) == -1) {
            adChoicesView = new com.facebook.ads.b(nativeAdView.getContext(), fbNativeAd);
            RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) adChoicesView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.setMargins(0, 5, 10, 0);
            adChoicesView.setLayoutParams(layoutParams);
            ((RelativeLayout) rootLayout).addView(adChoicesView, 0);
          }
          fbNativeAd.a(nativeAdView, Arrays.asList(new View[] {nativeAdCallToAction}));
          com.torletro.util.FbNativeAdManager.getInstance().invalidate(fbNativeAd.c);

          ViewHolder3 vh = (ViewHolder3) nativeAdView.getTag();
          nativeAdView.setTag(vh);
          rowList.addView(nativeAdView);
        } else {
          if (contentAd != null) {
            LayoutInflater inflater =
                (LayoutInflater) this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            NativeContentAdView adView =
                (NativeContentAdView) inflater.inflate(
                    R.layout.view_google_native_content_ad_music_browser, null, false);
            adView.setDrawingCacheEnabled(false);
            adView.setOnClickListener(null);
            adView.setOnLongClickListener(null);

            // Get the adview's subviews and populate them with the
            // native ad asset views and data. These
            // subviews should then be registered
            // using the view's setXXXView() methods.
            adView.setHeadlineView(adView.findViewById(R.id.nativeAdMusicListViewTitle));
            adView.setImageView(adView.findViewById(R.id.nativeAdMusicListViewIcon));
            adView.setCallToActionView(adView.findViewById(R.id.nativeAdMusicListButton));

            ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
            (adView.getCallToActionView()).setVisibility(View.VISIBLE);
            // The content ad image is set only when at least one image exists; the app-install
            // icon below is used without such a check.
            if (contentAd.getImages().size() > 0) {
              ((ImageView) adView.getImageView())
                  .setImageDrawable((contentAd.getImages().get(0)).getDrawable());
            }
            // Assign native ad object to the native
            // view.
            adView.setNativeAd(contentAd);

            ViewHolder3 vh = (ViewHolder3) adView.getTag();
            adView.setTag(vh);
            rowList.addView(adView);

          } else if (appInstallAd != null) {
            LayoutInflater inflater =
                (LayoutInflater) this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            NativeAppInstallAdView adView =
                (NativeAppInstallAdView) inflater.inflate(
                    R.layout.view_google_native_app_install_ad_music_browser, null, false);
            adView.setDrawingCacheEnabled(false);
            adView.setOnClickListener(null);
            adView.setOnLongClickListener(null);

            // Get the adview's subviews and populate them with
            // the native ad asset views and data. These
            // subviews should then be registered
            // using the view's setXXXView() methods.
            adView.setHeadlineView(adView.findViewById(R.id.nativeAdMusicListViewTitle));
            adView.setImageView(adView.findViewById(R.id.nativeAdMusicListViewIcon));
            adView.setCallToActionView(adView.findViewById(R.id.nativeAdMusicListButton));

            ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());
            (adView.getCallToActionView()).setVisibility(View.VISIBLE);
            ((ImageView) adView.getImageView())
                .setImageDrawable((appInstallAd.getIcon()).getDrawable());

            // Assign native ad object to the native view.
            adView.setNativeAd(appInstallAd);

            ViewHolder3 vh = (ViewHolder3) adView.getTag();
            adView.setTag(vh);
            rowList.addView(adView);
          }
        }
        // The ad slot uses up one loop step without reading a track.
        continue;
      }
      // After the ad slot every index is shifted back by one, so the last slot still maps to the
      // group's last track.
      int dataIndex = i;
      if (containAd && i > (nativeAdPosition - 1))
        dataIndex -= 1; // skip the native ad slot
      MediaItem2 data = (MediaItem2) ((ArrayList) groups.get(position)).get(dataIndex);
      View rowDetails;
      // A pooled view may still belong to another row, so rows drawn earlier can lose entries once
      // more than the pool's views are in use.
      rowDetailCursor = ((rowDetailCursor) % 199) + 1;
      if ((rowDetailCache.size() - 1) < rowDetailCursor) {
        rowDetails =
            (host == null) ? null : ((LayoutInflater) host
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.music_listview_row_details, null, false);
        if (rowDetails != null) {
          rowDetailCache.add(rowDetails);
        } else {
          rowDetails = null;
          Log.w(TAG, "Cannot inflate new cache view");
        }
      } else {
        rowDetails = (View) rowDetailCache.get(rowDetailCursor);
      }

      // A view can have only one parent, and addView would throw for one still attached, so it is
      // detached first.
      if (rowDetails != null && (rowDetails.getParent() != null)) {
        ((ViewGroup) rowDetails.getParent()).removeView(rowDetails);
      }

      // This only happens when host is null and no view could be inflated; the track is then
      // skipped.
      if (rowDetails == null) {
        Log.e(TAG, "addRowDetails() rowDetails == null, i = " + i);
        continue;
      }

      // Tracks whose file path the host reports as checked are recorded once each in both lists,
      // so checked state survives redraws and feeds the select-all decision in getView.
      if (host.getIndexOfCheckedFilePath(data.filePath) != -1) {
        synchronized (lock) {
          if (checkedIds.indexOf(Integer.valueOf(data.index)) == -1) {
            checkedIds.add(Integer.valueOf(data.index));
          }
          if (albumCheckedIds.indexOf(Integer.valueOf(data.index)) == -1) {
            albumCheckedIds.add(Integer.valueOf(data.index));
          }
        }
      }

      int trackNo = data.songTrackId;
      // if trackid format is 1XXX, should change to XXX
      if (trackNo > 1000) {
        // For example, 2005 becomes 5 and 1012 becomes 12; 1000 itself is kept, and 0 or less
        // shows no number.
        trackNo = trackNo % 1000;
      }

      // Local folder mode
      rowDetails
          .findViewById(R.id.musicListViewTrack)
          .setVisibility(
              (MODE_BROWSE_BY_FOLDER.equals(category) && data.isMusicFile) ? View.GONE
                  : View.VISIBLE);
      setTextById(rowDetails, R.id.musicListViewTrack, trackNo <= 0 ? "" : trackNo + ".");
      setTextById(rowDetails, R.id.musicListViewTitle, data.title);
      setTextById(rowDetails, R.id.musicListViewAlbum, data.album);
      setTextById(rowDetails, R.id.musicListViewArtist, data.artist);
      setTextById(rowDetails, R.id.musicListViewIndex, "" + data.index);
      String duration = "";

      // Duration is read as "h:mm:ss", with missing leading parts and a missing duration counting
      // as 0. The hour is dropped when it is zero: "0:03:07" shows as "3:07", while
      // "1:03:07" stays "1:03:07". "0:00:00" shows as empty.
      String dur = (data.duration == null || data.duration.isEmpty()) ? "0:00:00" : data.duration;
      // A bare "45" is padded twice to "0:0:45" and shows as "0:45".
      while (dur.split(":").length < 3)
        dur = "0:" + dur;
      String[] strDuration = dur.split(":");
      int hr = Integer.parseInt(strDuration[0]);
      int min = Integer.parseInt(strDuration[1]);

      if (hr == 0) {
        duration = Integer.toString(min) + ":" + strDuration[2];
      } else {
        duration = Integer.toString(hr) + ":" + strDuration[1] + ":" + strDuration[2];
      }

      if (hr == 0 && min == 0 && Integer.parseInt(strDuration[2]) == 0) {
        duration = "";
      }

      setTextById(rowDetails, R.id.musicListViewDuration, duration);
      // The same visibility from an integer resource is applied to the album and artist fields of
      // every track view.
      int detailVisibility =
          MediaUtils.toVisibility(host.getResources().getInteger(
              R.string.MusicListView_rowDetailVisibility));
      rowDetails.findViewById(R.id.musicListViewAlbum).setVisibility(detailVisibility);
      rowDetails.findViewById(R.id.musicListViewArtist).setVisibility(detailVisibility);

      rowList.addView(rowDetails, new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      // view line
      rowDetails.findViewById(R.id.view_line).setVisibility(
          ((trackCount - 1) == i) ? View.GONE : View.VISIBLE);

      // playing
      rowDetails.findViewById(R.id.musicListViewPlaying).setVisibility(
          (playingIndex == data.index && playingAlbum.compareTo(data.album) == 0) ? View.VISIBLE
              : View.INVISIBLE);

      // checked
      rowDetails.findViewById(R.id.musicListViewCheckBox).setVisibility(
          editMode ? View.VISIBLE : View.INVISIBLE);

      if (editMode) {
        synchronized (lock) {
          CheckBox chkbox =
              (CheckBox) rowDetails.findViewById(R.id.musicListViewCheckBox);
          // Uses the same "chkbox_<index>" tag as the playlist row checkbox, so
          // selectAllClickListener finds either; the lock is reentrant, so isIdChecked can take it
          // again here.
          chkbox.setTag("chkbox_" + data.index);
          chkbox.setChecked(isIdChecked(data.index));
        }
      }
      // on-click
      rowDetails.setOnClickListener(rowClickListener);

      // on-long-press
      rowDetails.setOnLongClickListener(rowLongClickListener);

      rowDetails.findViewById(R.id.musicListViewCheckBox).setOnClickListener(checkBoxClickListener);

      lastClickedPosition = position;

      // Show "New" tag
      if (data.selectedFlag
          && rowDetails.findViewById(R.id.musicListViewNew).getVisibility() != View.VISIBLE
          && com.torletro.wonton.ApplicationPreferences.getInstance(App.getAppContext())
              .getIsShowNewTag()) {
        rowDetails.findViewById(R.id.musicListViewNew).setVisibility(View.VISIBLE);
      } else if (!data.selectedFlag
          && rowDetails.findViewById(R.id.musicListViewNew).getVisibility() != View.GONE) {
        rowDetails.findViewById(R.id.musicListViewNew).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Tracks are grouped by album string in add order, except in folder categories, where every
   * track starts its own row. For example, tracks in albums X, Y, X in a non-folder category give
   * albumKeys [X, Y], groups [[0, 2], [1]] and adapter items for tracks 0 and 1.
   */
  synchronized void addTrack(MediaItem2 data) {
    String album = data.album;
    // Local folder mode
    boolean isBrowseByFolderCategory =
        category != null ? ((category.compareTo(MODE_BROWSE_BY_FOLDER) == 0) ? true : false) : false;
    boolean isFolderMode =
        category != null
            ? ((category.compareTo(MODE_FOLDER) == 0 || category.compareTo(MODE_DMS_FOLDER) == 0) ? true
                : false)
            : false;
    boolean isFileMode =
        (category != null && category.compareTo(MODE_FILE) == 0)
            || (data != null && data.isMusicFile);

    boolean newAlbum = false;
    int index = albumKeys.indexOf(album);
    if (index == -1) {
      newAlbum = true;

    }
    // Local folder mode
    if (newAlbum || isFolderMode || isBrowseByFolderCategory) {
      // A new album gets its index from indexOf, which is the new last entry; folder categories
      // insert at rowCount instead, which keeps group position equal to track index there.
      albumKeys.add(album);
      artistNames.add(data.artist);
      albumNames.add(data.album);
      if (!isFolderMode && !isBrowseByFolderCategory) {
        index = albumKeys.indexOf(album);
      } else {
        index = rowCount;
      }
      groups.add(index, new ArrayList());
    } else if (isFileMode) {
      // In file mode a later track whose artist differs from the row's stored name switches the
      // subtitle to Various Artists for good.
      if (data.artist.compareTo((String) artistNames.get(index)) != 0) {
        artistNames.set(index, host.getResources()
            .getString(R.string.VariousArtists));
      }
    }
    // The index is assigned before rowCount grows, so it is unique and sequential; itemsById and
    // checkedIds are keyed by it.
    data.index = rowCount;
    data.selectedFlag = com.torletro.wonton.NewMediaTracker.getInstance(host)
        .hasNewContent(data.itemId, data.index, data.filePath, 2, MODE_BROWSE_BY_FOLDER.equals(category));
    if (data.isMusicFile) {
      folderCount++;
    }
    itemsById.put(data.index, data);
    ((ArrayList) groups.get(index)).add(data);
    rowCount++;
    if (newAlbum || isFolderMode || isBrowseByFolderCategory) {
      // Only row-starting tracks enter the ArrayAdapter, so getCount matches groups.size(); with
      // the default notify-on-change setting, each add also notifies the list.
      super.add(data);
    }
  }

  /**
   * Queues decodes for at most 20 rows from position, skipping rows whose cached bitmap is usable,
   * e.g. position 15 with 25 rows covers rows 15 to 24. Nothing is queued for a negative position
   * or a dead thread, and these requests pass false where getView passes true.
   */
  synchronized void prefetchArtwork(int position) {
    for (int i = 0; i < 20; i++) {
      int index = position + i;
      if (artworkThread.isAlive() && groups.size() > index && position >= 0) {
        MediaItem2 data = (MediaItem2) ((ArrayList) groups.get(index)).get(0);
        Bitmap tmp = artworkLoader.get(data.thumbPath);
        if (tmp == null || tmp.isRecycled()) {
          artworkThread.requestThumbnail(data.thumbPath, index, false);
        }
      }
    }
  }

  /**
   * Counts the checked track indexes, treating a missing list as zero.
   */
  synchronized int getCheckedCount() {
    return (null == checkedIds) ? 0 : checkedIds.size();
  }

  /**
   * A null parent is ignored; the id must name a TextView inside parent.
   */
  private static void setTextById(View parent, int id, String text) {
    if (null != parent) {
      ((TextView) parent.findViewById(id)).setText(text);
    }
  }

  /**
   * Linear search of checkedIds under lock.
   */
  boolean isIdChecked(int id) {
    synchronized (lock) {
      return (checkedIds.indexOf(Integer.valueOf(id)) != -1);
    }
  }

  @Override
  public void notifyDataSetChanged() {
    Log.d(TAG, "notifyDataSetChanged");
    super.notifyDataSetChanged();
  }

  /**
   * Passing setreload false sets reloadArt, so the next binds keep the art of holders that still
   * show the same position; true lets art be rebound.
   */
  synchronized void setPlaying(int index, String album, boolean setreload) {
    Log.i(TAG, "setOnPlaying: " + index);
    playingIndex = index;
    playingAlbum = album;
    reloadArt = (setreload == false);
  }

  /**
   * position is a track index here: its item's album leads through albumKeys to the row, whose
   * select-all box is checked only when every track index of that row is in checkedIds, e.g. row
   * tracks 4, 5, 6 with checked {4, 5, 6, 9}. Only boxes currently on screen are updated.
   */
  void updateSelectAllCheckBox(int position) {
    boolean isFolderMode =
        category.compareTo(MODE_FOLDER) == 0 || category.compareTo(MODE_DMS_FOLDER) == 0;
    if (isFolderMode || viewMode != ItemMode.Add || checkedIds == null || albumKeys == null || itemsById == null
        || groups == null) {
      return;
    }

    try {
      MediaItem2 item = (MediaItem2) itemsById.get(position);
      boolean group_all_selected = true;
      if (item == null)
        return;

      String albumName = item.album;
      if (albumName == null)
        return;

      int albumIndex = albumKeys.indexOf(albumName);
      if (albumIndex < 0)
        return;

      if (checkedIds.size() == 0) {
        group_all_selected = false;
      } else {
        if (groups.get(albumIndex) == null)
          return;

        ArrayList group = new ArrayList();
        for (int i = 0; i < ((ArrayList) groups.get(albumIndex)).size(); i++) {
          MediaItem2 tmpItem = (MediaItem2) ((ArrayList) groups.get(albumIndex)).get(i);
          group.add(tmpItem.index);
        }
        group_all_selected = checkedIds.containsAll(group);
      }
      CheckBox checkbox =
          (CheckBox) listView.findViewWithTag("chkbox_all_" + albumIndex);
      if (checkbox != null) {
        checkbox.setChecked(group_all_selected);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Targets the first row whose album name matches and sets art only when its first track has no
   * thumbPath, so existing art is never replaced; the decode is queued with the row index as id.
   */
  synchronized void replaceAlbumArt(String artPath, String albumName) {
    int targetRow = albumNames.indexOf(albumName);
    if (targetRow != -1) {
      MediaItem2 targetItem = (MediaItem2) ((ArrayList) groups.get(targetRow)).get(0);
      if (targetItem.thumbPath == null || targetItem.thumbPath.length() <= 0) {
        Log.i(TAG, "replaceAlbumArt: " + artPath);
        targetItem.thumbPath = artPath;
        artworkThread.requestThumbnail(artPath, targetRow, true);
      }
    }
  }
}
