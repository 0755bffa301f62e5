/*
 * Keeps recent search queries for suggestions under AUTHORITY. DATABASE_MODE_QUERIES records only
 * the query text, not a second line.
 */
package com.android.demo.notepad3;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider {
    final static String AUTHORITY = "com.android.demo.notepad3.SuggestionProvider";
    final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionSampleProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
