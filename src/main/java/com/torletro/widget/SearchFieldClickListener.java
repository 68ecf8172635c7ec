/*
 * Click handler for the search button. When the search field has no adapter, it starts loading
 * suggestions on a background thread, and then it always switches the bar to input mode.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.View;

import com.torletro.browser.ContentBrowser;
import com.torletro.layout.MusicBrowserPage;
import com.torletro.layout.VideoBrowserController;
import com.torletro.powerdvd.PDA111031_01.R;

import java.util.concurrent.Executors;

public final class SearchFieldClickListener
    implements android.view.View.OnClickListener
{

    final TopBar topBar;
    final View rootView;

    public SearchFieldClickListener(TopBar topbar, View view)
    {
        topBar = topbar;
        rootView = view;
    }

    @Override
    public final void onClick(View view)
    {
        // setSearchMode with NONE sets the field's adapter to null, so suggestions are loaded
        // again for each new search session.
        if(((CLAutoCompleteTextView)rootView.findViewById(R.id.TopEditSearch)).getAdapter() == null)
        {
            Log.d(TopBar.TAG, "setSearchHintList init");
            TopBar topbar = topBar;
            ContentBrowser contentbrowser = TopBar.contentBrowserOf(topbar.getLayoutManager());
            if(contentbrowser != null){
            	// Only video and music browsers get suggestions; photo and other pages get none.
            	// The keyword string picks which library query the loader runs.
            	if(contentbrowser instanceof VideoBrowserController || contentbrowser instanceof MusicBrowserPage)            	
            	{
            		String s;
            		MediaType mediatype;
            		if(contentbrowser instanceof VideoBrowserController)
            		{
            			s = "id_medialibrary_video_searchkeyword";
            			mediatype = MediaType.Video;
            		} else
            		{
            			s = "id_medialibrary_music_searchkeyword";
            			mediatype = MediaType.Music;
            		}
            		// A new single-thread executor per load keeps the query off the UI thread; the
            		// loader then posts its result back to the UI thread itself.
            		Executors.newSingleThreadExecutor().execute(new SearchSuggestionLoader(topbar, s, mediatype, contentbrowser));
            	}            
            }
        }
        topBar.setSearchMode(SearchModes.INPUT);
    }
}
