/*
 * Fetches keyword suggestions from Google's autocomplete endpoint for a query, country and
 * language. The country and language maps are filled once in the constructor and returned as they
 * are. fetchSuggestions builds the request URL, reads the JSON answer and turns each string of its
 * second element into a suggestion without details.
 */
package com.mideren.curation.keywordresearch.service;

import com.mideren.curation.keywordresearch.model.KeywordSuggestion;
import com.mideren.curation.keywordresearch.service.util.KeywordSuggestionFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Service;

/**
 * Asks Google's autocomplete service, whose answer is ["query",["suggestion",...]].
 */
@Service
public class GoogleSuggestionFetcher implements KeywordSuggestionFetcher {

    /**
     * Filled in the order query, language, country: "red shoes", "us", "en" gives
     * q=red+shoes&hl=en&gl=us.
     */
    private static final String URL_TEMPLATE = "https://suggestqueries.google.com/complete/search?client=firefox&q=%s&hl=%s&gl=%s";

    /**
     * LinkedHashMap keeps insertion order, so choosers built from these maps list entries in the
     * order put below.
     */
    private final Map<String, String> countries = new LinkedHashMap<>();
    private final Map<String, String> languages = new LinkedHashMap<>();

    public GoogleSuggestionFetcher() {
        countries.put("us", "United States");
        countries.put("gb", "United Kingdom");
        countries.put("de", "Germany");
        countries.put("fr", "France");
        countries.put("pl", "Poland");
        languages.put("en", "English");
        languages.put("de", "German");
        languages.put("fr", "French");
        languages.put("pl", "Polish");
    }

    @Override
    public String getCode() {
        return "google";
    }

    @Override
    public Map<String, String> getAvailableCountries() {
        return countries;
    }

    @Override
    public Map<String, String> getAvailableLanguages() {
        return languages;
    }

    @Override
    public List<KeywordSuggestion> fetchSuggestions(String query, String countryCode, String languageCode) throws IOException {
        // URLEncoder turns spaces into '+' and escapes other reserved characters, so a query
        // cannot break the URL's parameters.
        URL url = new URL(String.format(URL_TEMPLATE, URLEncoder.encode(query, StandardCharsets.UTF_8), languageCode, countryCode));
        List<KeywordSuggestion> suggestions = new ArrayList<>();
        try (InputStream answer = url.openStream()) {
            // Element 1 of the answer is the array of suggestion strings; element 0 repeats the
            // query.
            for (JsonNode suggestion : new ObjectMapper().readTree(answer).get(1)) {
                // Google gives only the text, so the details map is empty and mutable.
                suggestions.add(new KeywordSuggestion(suggestion.getTextValue(), new LinkedHashMap<>()));
            }
        }
        return suggestions;
    }
}
