/*
 * Holds the state and views of a page's top bar and routes its buttons. setRootView binds the
 * listeners to the page's views. applySpec sets the script module that button actions go to,
 * through HufHost.callJSFunction as "<module>.<action>". setSearchMode moves the bar between no
 * search, text input and result display, and blocks or frees the content browser and swipe
 * navigation to match. setRootView and applySpec must come before any clicks, and before initData,
 * setTitle and the other methods that read rootView or currentModule.
 */
package com.torletro.widget;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.browser.ContentBrowser;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.IconTextItem;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.MusicBrowserPage;
import com.torletro.layout.PageView;
import com.torletro.layout.PhotoBrowserController;
import com.torletro.layout.VideoBrowserController;
import com.torletro.media.MediaSource;
import com.torletro.powerdvd.PDA111031_01.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TopBar
{
    /**
     * Log tag used by the listeners' log lines as well as this class.
     */
    public static final String TAG = TopBar.class.getSimpleName();
    /**
     * Menu item ids.
     */
    final int itemSelectAll = 0;
    final int itemOne = 1;
    final int itemTwo = 2;
    final int itemThree = 3;
    final int itemFour = 4;
    final int itemFive = 5;
    final int itemSource = 6;
    final int itemMediaSource = itemSource;
    final int itemAbout = 7;
    /**
     * Menu ids in drawer order when select-all is off; the list is unmodifiable, so its order
     * cannot change at runtime.
     */
    List menuItems = Collections.unmodifiableList(new ArrayList(Arrays.asList(new Integer[] {
        Integer.valueOf(itemSource), Integer.valueOf(itemAbout)
    })));
    /**
     * The same ids as menuItems, with the select items entry between source and settings; used
     * while selectAllEnabled is true.
     */
    List selectAllMenuItems = Collections.unmodifiableList(new ArrayList(Arrays.asList(new Integer[] {
        Integer.valueOf(itemSource), Integer.valueOf(itemSelectAll), Integer.valueOf(itemAbout)
    })));
    /**
     * Starts at DEFAULT; setPageType ignores 0, so a zero value keeps the previous type.
     */
    private int pageType = PageType.DEFAULT;
    public View.OnClickListener toolbarClickListener;
    public View titleBarView = null;
    public View searchBarView = null;
    public View doneBarView = null;
    public View rootView = null;
    public PopupWindow overflowPopup = null;
    /**
     * Maps the back and home button view ids to the script function that the more-button listener
     * calls for them.
     */
    SparseArray clickActions = null;
    public HufHost hufHost = null;
    /**
     * Its text is the prefix of every script call the bar makes; it stays null until applySpec is
     * called.
     */
    public TextStyle currentModule = null;
    public String title = "";
    /**
     * Created lazily by createDrawer and reused for every drawer opening.
     */
    PopupWindow drawerPopup = null;
    public boolean selectAllEnabled = false;
    public boolean inHomeMode = false;
    public boolean inBackMode = false;
    /**
     * True from entering result mode until returning to no search; lets handleBackPressed tell a
     * fresh input apart from a search that has already shown results.
     */
    private boolean inSearchMode = false;
    /**
     * One of the SearchModes values; changed by setSearchMode and set directly in resetTopBar.
     */
    public int searchMode;
    

    /**
     * Page types kept in pageType; 0 is not one of them, because setPageType ignores it.
     */
    static final class PageType
    {
        static final int DEFAULT = 1;
        static final int CLOUD = 2;
    }

    /**
     * Views of the cloud page that openCloudSelection chooses between.
     */
    static final class CloudViewType
    {
        static final int FOLDER = 0;
        static final int ALBUM = 1;
    }

    /**
     * The media mode the page set through setMode.
     */
    TopBarMode mode = null;

    /**
     * Maps page and module keys to localized titles; setTitle shows the key itself when it has no
     * entry.
     */
    private HashMap titleMap;

    public final void openCloudSelection(int i)
    {
        // Leaves search, updates the search button and marks the page as cloud before the module
        // is told to switch views.
        setSearchMode(SearchModes.NONE);
        updateSearchButtonVisibility();
        setPageType(PageType.CLOUD);
        // For example, ALBUM (1) sends "cloudAlbum", while FOLDER or any other value sends
        // "cloudFolder".
        String action = CloudViewType.ALBUM == i ? "cloudAlbum" : "cloudFolder";
        HufHost.callJSFunction(hufHost, currentModule.text + ".viewBySelected", new String[] {
            action
        });
    }

    public final void refresh()
    {
        HufHost.callJSFunction(hufHost, currentModule.text + ".refreshBtnClicked", null);
    }

    public final void openSelectedItem(LabelValue labelvalue)
    {
        // A value of 0 leaves the page type unchanged; the label is the argument the module
        // receives.
        setPageType(labelvalue.value);
        HufHost.callJSFunction(hufHost, currentModule.text + ".viewBySelected", new String[] {
            labelvalue.label
        });
    }

    public
    TopBar(HufHost hufEngine)
    {
        searchMode = SearchModes.NONE;
        titleMap = null;
        toolbarClickListener = new MoreButtonClickListener(this);
        hufHost = hufEngine;
        // The field initializers leave both maps null, so each map is built here, once per bar.
        if(clickActions == null)
        {
            clickActions = new SparseArray();
            clickActions.put(R.id.TopImageButtonBack, "backBtnClicked");
            clickActions.put(R.id.TopImageButtonHomePage, "homeBtnClicked");
        }
        if(titleMap == null)
        {
            titleMap = new HashMap();
            titleMap.put("id_medialibrary_video_localmedia", hufHost.getResources().getString(R.string.Video));
            titleMap.put("id_medialibrary_video_playlist", hufHost.getResources().getString(R.string.Playlist));
            titleMap.put("id_medialibrary_video_browsebyfolder", hufHost.getResources().getString(R.string.Folder));
            titleMap.put("id_medialibrary_image_localmedia", hufHost.getResources().getString(R.string.Photo));
            titleMap.put("id_medialibrary_image_playlist", hufHost.getResources().getString(R.string.Playlist));
            titleMap.put("id_medialibrary_image_browsebyfolder", hufHost.getResources().getString(R.string.Folder));
            titleMap.put("id_medialibrary_music_localmedia_album", hufHost.getResources().getString(R.string.Albums));
            titleMap.put("id_medialibrary_music_localmedia_all", hufHost.getResources().getString(R.string.Songs));
            titleMap.put("id_medialibrary_music_localmedia_artist", hufHost.getResources().getString(R.string.Artist));
            titleMap.put("id_medialibrary_music_playlist", hufHost.getResources().getString(R.string.Playlist));
            titleMap.put("id_medialibrary_music_browsebyfolder", hufHost.getResources().getString(R.string.Folder));
            titleMap.put("/PDVD/video/", hufHost.getResources().getString(R.string.Video));
            titleMap.put("id_cloud_playlists_video", hufHost.getResources().getString(R.string.Playlist));
            titleMap.put("/PDVD/photo/", hufHost.getResources().getString(R.string.Photo));
            titleMap.put("id_cloud_playlists_photo", hufHost.getResources().getString(R.string.Playlist));
            titleMap.put("id_cloud_music_media_album", hufHost.getResources().getString(R.string.Albums));
            titleMap.put("id_cloud_music_media_all", hufHost.getResources().getString(R.string.Songs));
            titleMap.put("id_cloud_music_media_artist", hufHost.getResources().getString(R.string.Artist));
            titleMap.put("id_cloud_playlists_music", hufHost.getResources().getString(R.string.Playlist));
            titleMap.put("Home_Media", hufHost.getResources().getString(R.string.Home_Media));
        }
        
    }

    final void createDrawer()
    {
        if(drawerPopup == null)
        {
            // Only size and background are set here; the more-button listener sets the content on
            // each open.
            drawerPopup = new PopupWindow(hufHost);
            drawerPopup.setWidth((int)hufHost.getResources().getDimension(R.dimen.f200dp));
            // WRAP_CONTENT, so the height follows the list.
            drawerPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            drawerPopup.setBackgroundDrawable(hufHost.getResources().getDrawable(R.drawable.drawable_drawer_background));
        }
    }

    public final void initData()
    {
    	Log.i(TAG,"initData");
        createDrawer();
        refreshModule();
        setPageType(pageType);
        setTitle(title);
        Log.i(TAG,"initData END");
    }

    public final void refreshModule()
    {
        // Only logs; applySpec has already stored the module.
        if(currentModule != null)
        {
            Log.i(TAG, "setModule");
        }
    }

   
    private void setPageType(int i)
    {
        if(i != 0)
            pageType = i;
    }

    public final void setTitle(String title)
    {
    	Log.i(TAG,"setTitle: ["+title + "]");
        // rootView must be set. If the title view is missing, both the view and this.title stay
        // unchanged.
        TextView textview = (TextView)rootView.findViewById(R.id.TopTextViewTitle);
        
        if(textview != null)
        {
            // For example, "id_medialibrary_music_localmedia_album" shows the Albums string, while
            // "My clips" has no entry and is shown as it is. The text is parsed as HTML, so any
            // tags in it are rendered.
            String titleStr = (String)titleMap.get(title);
            this.title = (titleStr != null) ?  titleStr : title;
            textview.setText(Html.fromHtml(this.title));
        }
    }

    public final void setTitleIcon(int i)
    {
        ImageView imageview = (ImageView)rootView.findViewById(R.id.TopTitleIcon);
        // The icon shows only for a real resource, where -1 means none, and only outside search;
        // otherwise it is hidden.
        if(imageview != null)
            if(i != -1 && searchMode == SearchModes.NONE)
            {
                imageview.setVisibility(View.VISIBLE);
                imageview.setImageResource(i);
            } else
            {
                imageview.setVisibility(View.GONE);
            }
    }

    public final void showDoneMode()
    {
        // Swaps the combined bar for the done layout and the left button group, and hides cancel.
        rootView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.TopButtonLeftGroup).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.TopBarShowDoneLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.GONE);
    }

    static IconTextItem createMenuItem(int i, int j, String s, boolean flag)
    {
        return new IconTextItem(i, j, s, flag);
    }

    public static int viewIdFor(String s)
    {
        Log.i(TAG, "getViewIdByString: " + s);
        // Maps script element names to view ids by exact string match; any other name, for example
        // "this.doms.topMenu", gives -1. s must not be null.
        if(s.compareTo("this.doms.topBackDiv") == 0)
            return R.id.TopImageButtonBack;
        if(s.compareTo("this.doms.topDetailTitle") == 0)
            return R.id.TopTextViewTitle;
        if(s.compareTo("this.doms.topHomeDiv") == 0)
            return R.id.TopImageButtonHomePage;
        else
        return s.compareTo("this.doms.TopDone") != 0 ? -1 : R.id.TopDoneButton;
        
    }

    /**
     * Takes the page's view as the bar's root: its back, home and more buttons get
     * toolbarClickListener, its search button a SearchFieldClickListener, its search field the key
     * and suggestion listeners, select mode's done and cancel buttons theirs, and the title is
     * shown again in it.
     */
    public final void setRootView(View view)
    {
        rootView = view;
        if(rootView != null)
        {
            // Covers the back and home buttons; they share the more button's listener, which tells
            // them apart by view id.
            for(int i = 0; i < clickActions.size(); i++)
                setClickListener(clickActions.keyAt(i), toolbarClickListener);
            setClickListener(R.id.TopButtonMore, toolbarClickListener);
            setClickListener(R.id.TopButtonSearch, new SearchFieldClickListener(this, rootView));
            setClickListener(R.id.TopDoneButton, new DoneButtonClickListener(this));
            setClickListener(R.id.TopCancelButton, new CancelButtonClickListener(this));
            CLAutoCompleteTextView searchField = (CLAutoCompleteTextView)rootView.findViewById(R.id.TopEditSearch);
            if(searchField != null)
            {
                searchField.setOnKeyListener(new SearchKeyListener(this));
                searchField.setOnItemClickListener(new SearchSuggestionClickListener(this));
            }
            // Shows the stored title in the newly bound root view.
            setTitle(title);
        }
    }

    /**
     * A page without a top bar (the renderer's) has none of these buttons.
     */
    private void setClickListener(int id, View.OnClickListener listener)
    {
        View button = rootView.findViewById(id);
        if(button != null)
            button.setOnClickListener(listener);
    }

    /**
     * The module spec of the page; its text is the script object the bar's actions go to.
     */
    public final void applySpec(TextStyle spec)
    {
        currentModule = spec;
        refreshModule();
    }

    public final void setMode(TopBarMode mode)
    {
        // Without a root view the search button update is skipped, because it reads views from
        // rootView.
        this.mode = mode;
        if(rootView != null)
            updateSearchButtonVisibility();
    }

    public final int getSearchMode()
    {
        return searchMode;
    }

    public final boolean isVisible()
    {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    public final void closeAllPopup()
    {
        // Each popup is closed only if it exists and is showing.
        if(drawerPopup != null && drawerPopup.isShowing())
            drawerPopup.dismiss();
        if(overflowPopup != null && overflowPopup.isShowing())
            overflowPopup.dismiss();
    }

    /**
     * Back to the plain title bar: popups closed, no search, no back or home mode.
     */
    public final void resetTopBar()
    {
        closeAllPopup();
        // setSearchMode restores the views only when search was active. The direct resets below
        // also cover a missing root view, where setSearchMode changes nothing.
        if(searchMode != SearchModes.NONE)
            setSearchMode(SearchModes.NONE);
        searchMode = SearchModes.NONE;
        inSearchMode = false;
        inBackMode = false;
        inHomeMode = false;
    }

    /**
     * Hands a search to the page's script module as "<module>.doSearch(value, type)".
     */
    public final void doSearch(String value, String type)
    {
        HufHost.callJSFunction(hufHost, currentModule.text + ".doSearch", new String[] {
            value, type
        });
    }

    public final LayoutManager getLayoutManager()
    {
        // The layout manager is fetched from the host's script interfaces on each call;
        // contentBrowserOf accepts a null result.
        return (LayoutManager)hufHost.getJavaScriptInterface("HUFLAYOUTMANAGER");
    }

    public static ContentBrowser contentBrowserOf(LayoutManager layoutmanager)
    {
        return layoutmanager != null ? layoutmanager.getCurrentContentBrowserController() : null;
    }

    public final boolean handleBackPressed()
    {
        // The current content browser is dereferenced, so one must exist.
        ContentBrowser contentbrowser = contentBrowserOf(getLayoutManager());
        boolean flag;
        // In edit mode the back press is left to the caller and the search mode is kept.
        if(contentbrowser.mIsEditMode)
        {
            flag = false;
        } else
        {
            boolean flag1;
            // Consumes the press only in input mode before any result was shown. From result mode,
            // or from input reopened after a result, it returns false but still leaves search, so
            // the caller goes on to the script's back action.
            if(!inSearchMode && searchMode == SearchModes.INPUT)
                flag1 = true;
            else
            flag1 = false;
            setSearchMode(SearchModes.NONE);
            flag = flag1;
        }
        return flag;
    }

    void showKeyboard(View view)
    {
        // Flag 1 is InputMethodManager.SHOW_IMPLICIT; null views are ignored.
        if(view != null)
            ((InputMethodManager)hufHost.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 1);
    }

    /**
     * Hides the keyboard by the view's window token with no flags; null views are ignored.
     */
    void hideKeyboard(View view)
    {
        if(view != null)
            ((InputMethodManager)hufHost.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public final void updateSearchButtonVisibility()
    {
        ContentBrowser contentbrowser = contentBrowserOf(getLayoutManager());
        
        // Pages without a search button skip the visibility check.
        if(rootView.findViewById(R.id.TopButtonSearch) == null)
            return;
        // The search button is shown only for video or music browsers on the local source; cloud,
        // home media and photo pages hide it.
        if(contentbrowser != null && (contentbrowser instanceof VideoBrowserController || contentbrowser instanceof MusicBrowserPage) && contentbrowser.getMediaSource() == MediaSource.Local)
        	rootView.findViewById(R.id.TopButtonSearch).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.TopButtonSearch).setVisibility(View.GONE);        
        
    }

    public final void setSearchMode(int type)
    {
        // Without a root view nothing changes, not even searchMode.
        if(rootView != null)
        {
            // The previous mode decides below whether a result title must be cleared.
            int lastSearchMode = searchMode;
            searchMode = type;
            LayoutManager layoutmanager = getLayoutManager();
            // The content browser is used in every branch, so a current one must exist.
            ContentBrowser contentbrowser = layoutmanager.getCurrentContentBrowserController();
            CLAutoCompleteTextView clautocompletetextview = (CLAutoCompleteTextView)rootView.findViewById(R.id.TopEditSearch);
            if(clautocompletetextview != null)
            {
            	PageView pageview;
                // In input mode, swipe and the browser are blocked and the bottom bar is hidden.
                // The field, the back button and a page-specific hint are shown, and the keyboard
                // opens.
                if(type == SearchModes.INPUT)
                {
                    layoutmanager.setSwipeEnabled(false);
                    contentbrowser.blockBrowserView();
                    contentbrowser.showHideBottomBar(false);
                    rootView.findViewById(R.id.TopButtonRightGroup).setVisibility(View.GONE);
                    rootView.findViewById(R.id.TopTitleRegion).setVisibility(View.GONE);
                    rootView.findViewById(R.id.TopImageButtonHomePage).setVisibility(View.GONE);
                    rootView.findViewById(R.id.TopSearchResultTitle).setVisibility(View.GONE);
                    rootView.findViewById(R.id.TopSearchRegion).setVisibility(View.VISIBLE);
                    clautocompletetextview.setVisibility(View.VISIBLE);
                    // The field gets focus first, so showKeyboard has a focused field to open for.
                    clautocompletetextview.requestFocus();
                    rootView.findViewById(R.id.TopImageButtonBack).setVisibility(View.VISIBLE);
                    pageview =  layoutmanager.getCurrentController();
                    if(pageview != null && pageview instanceof VideoBrowserController)
                    	clautocompletetextview.setHint(R.string.Enter_Search_Text_Video);
                    else
                    if(pageview != null && (pageview instanceof MusicBrowserPage))
                    	clautocompletetextview.setHint(R.string.Enter_Search_Text_Music);
                    else
                    if(pageview != null && (pageview instanceof PhotoBrowserController))
                    	clautocompletetextview.setHint(R.string.Enter_Search_Text_Photo);
                    else
                    	clautocompletetextview.setHint(R.string.Enter_Search_Text);
                    showKeyboard(clautocompletetextview);
                } else
                if(type == SearchModes.RESULT)
                {
                    // In result mode the keyboard closes and the browser can be used again, but
                    // swipe stays off, and the search text title replaces the field.
                    inSearchMode = true;
                    layoutmanager.setSwipeEnabled(false);
                    hideKeyboard(clautocompletetextview);
                    contentbrowser.unblockBrowserView();
                    contentbrowser.showHideBottomBar(false);
                    clautocompletetextview.setVisibility(View.GONE);
                    rootView.findViewById(R.id.TopSearchResultTitle).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.TopButtonRightGroup).setVisibility(View.VISIBLE);
                } else
                {
                    // Any other mode restores normal browsing: swipe, browser and bottom bar come
                    // back, and the title region replaces the search region.
                    inSearchMode = false;
                    layoutmanager.setSwipeEnabled(true);
                    hideKeyboard(clautocompletetextview);
                    contentbrowser.unblockBrowserView();
                    contentbrowser.showHideBottomBar(true);
                    // Leaving results clears the title, which showed the search text; going from
                    // INPUT to NONE keeps the title.
                    if(lastSearchMode == SearchModes.RESULT)
                        setTitle("");
                    rootView.findViewById(R.id.TopSearchRegion).setVisibility(View.GONE);
                    rootView.findViewById(R.id.TopTitleRegion).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.TopButtonRightGroup).setVisibility(View.VISIBLE);
                    // Back mode shows back and home mode shows home; with neither set, both
                    // buttons keep their current visibility.
                    if(inBackMode)
                    {
                        rootView.findViewById(R.id.TopImageButtonHomePage).setVisibility(View.GONE);
                        rootView.findViewById(R.id.TopImageButtonBack).setVisibility(View.VISIBLE);
                    }
                    else
                    if(inHomeMode)
                    {
                        rootView.findViewById(R.id.TopImageButtonHomePage).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.TopImageButtonBack).setVisibility(View.GONE);
                    }
                    try
                    {                    
                        // Clearing and dropping the adapter makes the next search button click
                        // load suggestions again; any failure here is only logged.
                        ListAdapter listadapter = clautocompletetextview.getAdapter();
                        if(listadapter instanceof SearchResultAdapter)
                            ((SearchResultAdapter)listadapter).clear();
                        clautocompletetextview.setAdapter(null);
                    }catch(Exception e){
                    	Log.e(TAG, e.toString());
                    	e.printStackTrace();
                    }
                }
            }
        }
    }
}
