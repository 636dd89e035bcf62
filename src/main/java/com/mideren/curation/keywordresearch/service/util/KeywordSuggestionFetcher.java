package com.mideren.curation.keywordresearch.service.util;

import com.mideren.curation.keywordresearch.model.KeywordSuggestion;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A source of keyword suggestions, known by its code, which is also its tab's id in the view.
 */
public interface KeywordSuggestionFetcher {

    String getCode();

    /**
     * Country codes to their display names.
     */
    Map<String, String> getAvailableCountries();

    /**
     * Language codes to their display names.
     */
    Map<String, String> getAvailableLanguages();

    List<KeywordSuggestion> fetchSuggestions(String query, String countryCode, String languageCode) throws IOException;
}
