/*
 * Runs on the UI thread with the browse result from SearchSuggestionLoader and turns it into a
 * suggestion adapter for the search field. Each item adds its title and, for music, its artist and
 * album. Values that isPresent rejects, duplicates and "<unknown>" are skipped. The adapter's
 * touch callback hides the keyboard, and the adapter is attached to the field in the controller's
 * root view.
 */
package com.torletro.widget;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse.BrowseObject;
import com.torletro.spark.browse.BrowseResult;

final class SearchSuggestionBuilder
    implements Runnable
{

    final SearchSuggestionLoader owner;
    final BrowseResult mediaItems;

    SearchSuggestionBuilder(SearchSuggestionLoader searchsuggestionloader, BrowseResult browseresult)
    {
        owner = searchsuggestionloader;
        mediaItems = browseresult;
    }

    @Override
    public final void run()
    {
    	SearchResultAdapter searchresultadapter = new SearchResultAdapter(owner.topBar.hufHost, owner.browseType);
        int i = 0;
        searchresultadapter.callback = new SearchSuggestionCallback(this);
        searchresultadapter.clear();
        while(i < mediaItems.items.size()) 
        {
            BrowseObject browseobject = mediaItems.getItem(i);
            // The adapter's lists are changed only while holding its sourceLock, one lock span per
            // item.
            synchronized(searchresultadapter.sourceLock)
            {
                String s1;
                if(browseobject.metadata != null)
                    s1 = browseobject.metadata.getTitle();
                else
                    s1 = null;
                
                // Each title is added only once: two songs titled "Intro" give one entry, and a
                // "<unknown>" title gives none.
                if(SearchResultAdapter.isPresent(s1) && !searchresultadapter.titles.contains(s1) && !s1.equals("<unknown>"))
                    searchresultadapter.titles.add(s1);
                // Artists and albums are gathered only when the adapter's media type is music.
                if(searchresultadapter.mediaType == MediaType.Music && SearchResultAdapter.isPresent(browseobject.metadata))
                {
                    String s3 = browseobject.metadata.getArtist();
                    if(SearchResultAdapter.isPresent(s3) && !searchresultadapter.artists.contains(s3) && !s3.equals("<unknown>"))
                        searchresultadapter.artists.add(s3);
                    String s2 = browseobject.metadata.getAlbum();
                    if(SearchResultAdapter.isPresent(s2) && !searchresultadapter.albums.contains(s2) && !s2.equals("<unknown>"))
                    	searchresultadapter.albums.add(s2);
                }
            }
            i++;
        }
        ((CLAutoCompleteTextView)owner.controller.getRootView().findViewById(R.id.TopEditSearch)).setAdapter(searchresultadapter);
    }
}
