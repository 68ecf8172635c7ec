/*
 * Item click handler for a picked suggestion. It reads the suggestion's search type and text from
 * the row's views and completes the field. A title suggestion only brings the keyboard back, so
 * the user can keep typing. Any other type runs a search of that type on the current page, logs it
 * and switches the bar to result mode.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torletro.layout.NavigationListener;
import com.torletro.layout.PageView;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.browse.SearchType;
import com.torletro.util.FlurryLogger;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;

public final class SearchSuggestionClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final TopBar topBar;

    public SearchSuggestionClickListener(TopBar topbar)
    {
        topBar = topbar;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // Any exception in here, for example from a row that lacks these views, is caught and ends
        // the handler with no search.
        try
        {
            // The row's type icon holds the SearchType as its tag, so the type comes from the
            // clicked view and not from the adapter position.
            SearchType searchtype = (SearchType)view.findViewById(R.id.searchTypeImg).getTag();
            String s = ((TextView)view.findViewById(R.id.searchValue)).getText().toString();
            ((CLAutoCompleteTextView)topBar.rootView.findViewById(R.id.TopEditSearch)).performCompletion();
            if(searchtype != SearchType.Title)
            {
                ((TextView)topBar.rootView.findViewById(R.id.TopSearchResultTitle)).setText(s);
                SearchCriteria searchcriteria = new SearchCriteria(searchtype, s);
                String s1 = topBar.getLayoutManager().getCurrentControllerName();
                SearchType searchtype1 = searchcriteria.searchType;
                if(s1 != null && searchtype1 != null)
                {
                    HashMap hashmap = new HashMap();
                    // The target is the controller name, an underscore and the type's name, the
                    // same form the Enter key path logs.
                    hashmap.put("Target", s1 + "_" + searchtype1.name());
                    FlurryLogger.logEvent("[TopBar]Search", hashmap);
                }
                if(searchcriteria.searchType == SearchType.Title)
                {
                    searchcriteria.searchValue = Normalizer.normalize(searchcriteria.searchValue.toLowerCase(Locale.ENGLISH), java.text.Normalizer.Form.NFKC);
                    searchcriteria.searchValue = searchcriteria.searchValue.trim();
                }
                PageView pageview = topBar.getLayoutManager().getCurrentController();
                if(pageview != null && (pageview instanceof NavigationListener))
                {
                    Log.d(TopBar.TAG, "Do search, KeyWord=" + searchcriteria.searchValue);
                    ((NavigationListener)pageview).doSearch(searchcriteria);
                }
                topBar.setSearchMode(SearchModes.RESULT);
            } else
            {
                // The field keeps the completed title text, so the user can edit it and press
                // Enter to search.
                topBar.showKeyboard(topBar.rootView.findViewById(R.id.TopEditSearch));
            }
        }
        catch(Exception exception) { }
        
    }
}
