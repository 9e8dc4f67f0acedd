/*
 * Stores the user's recent search queries under its own authority so that search can offer them
 * back as suggestions; the constructor registers the authority and mode.
 */
package com.tellevel.soulmoviepro;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.tellevel.soulmoviepro.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;
    
    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}
