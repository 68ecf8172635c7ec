/*
 * Key handler for the search field that runs a title search when Enter is pressed. It shows the
 * typed text as the result title and logs an analytics event. It then normalizes the value and
 * hands the criteria to the current page if that page handles navigation. Last, it switches the
 * bar to result mode.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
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

public final class SearchKeyListener
    implements android.view.View.OnKeyListener
{

    final TopBar topBar;

    public SearchKeyListener(TopBar topbar)
    {
        topBar = topbar;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyevent)
    {
        boolean flag = true;
        // Returns true for both the down and the up event of Enter, so the field never handles
        // Enter itself. Every other key returns false and reaches the field.
        if(keyevent.getKeyCode() != KeyEvent.KEYCODE_ENTER)
        	
            flag = false;
        else if(keyevent.getAction() == KeyEvent.ACTION_DOWN)
        {
            String s = ((AutoCompleteTextView)view).getText().toString();
            ((TextView)topBar.rootView.findViewById(R.id.TopSearchResultTitle)).setText(s);
            SearchCriteria searchcriteria = new SearchCriteria(SearchType.Title, s);
            String s1 = topBar.getLayoutManager().getCurrentControllerName();
            SearchType searchtype = searchcriteria.searchType;
            if(s1 != null && searchtype != null)
            {
                HashMap hashmap = new HashMap();
                // The event target joins the controller name and the search type's name, for
                // example "<controller>_Title".
                hashmap.put("Target", s1 + "_" + searchtype.name());
                FlurryLogger.logEvent("[TopBar]Search", hashmap);
            }
            if(searchcriteria.searchType == SearchType.Title)
            {
                // The value is lower-cased with a fixed English locale, so the result does not
                // depend on the device language, and NFKC then folds compatibility forms. For
                // example, " ＡＢＣ " becomes " ａｂｃ ", then " abc ", and "abc" after trim.
                searchcriteria.searchValue = Normalizer.normalize(searchcriteria.searchValue.toLowerCase(Locale.ENGLISH), java.text.Normalizer.Form.NFKC);
                searchcriteria.searchValue = searchcriteria.searchValue.trim();
            }
            PageView pageview = topBar.getLayoutManager().getCurrentController();
            if(pageview != null && (pageview instanceof NavigationListener))
            {
                Log.d(TopBar.TAG, "Do search, KeyWord=" + searchcriteria.searchValue);
                ((NavigationListener)pageview).doSearch(searchcriteria);
            }
            // Result mode hides the keyboard and the field and shows the title set above.
            topBar.setSearchMode(SearchModes.RESULT);
        }
        return flag;
    }
}
