/*
 * Touch callback for the suggestion adapter: when it is touched, it hides the soft keyboard from
 * the search field in the loader's controller view.
 */
package com.torletro.widget;

import com.torletro.powerdvd.PDA111031_01.R;

final class SearchSuggestionCallback
    implements SearchTouchListener
{

    final SearchSuggestionBuilder owner;

    SearchSuggestionCallback(SearchSuggestionBuilder searchsuggestionbuilder)
    {
        owner = searchsuggestionbuilder;
    }

    @Override
    public final void onTouched()
    {
        owner.owner.topBar.hideKeyboard(owner.owner.controller.getRootView().findViewById(R.id.TopEditSearch));
    }
}
