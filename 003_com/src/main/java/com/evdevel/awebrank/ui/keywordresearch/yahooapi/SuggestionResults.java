/*
 * Adapts a parsed ResultSet to RelatedSuggestionResults by copying each result's title, in order,
 * into a string array when constructed; getSuggestions returns that same array.
 */
package com.evdevel.awebrank.ui.keywordresearch.yahooapi;

import com.evdevel.util.search.model.SearchResult;
import com.yahoo.search.RelatedSuggestionResults;
import com.yahoo.search.web.v1.ResultSet;

import java.util.List;

public class SuggestionResults implements RelatedSuggestionResults {
    private ResultSet resultSet;
    private String[] suggestions;

    public SuggestionResults(ResultSet resultSet) {
        this.resultSet = resultSet;
        List<SearchResult> temp = this.resultSet.getResult();
        
        // An empty result list gives an empty array, not null.
        suggestions = new String[temp.size()];
        for (int i = 0; i < suggestions.length; i++) {
            SearchResult searchResult = temp.get(i);
            suggestions[i] = searchResult.getTitle();
        }
    }

    public String[] getSuggestions() {
        return suggestions;
    }
}
