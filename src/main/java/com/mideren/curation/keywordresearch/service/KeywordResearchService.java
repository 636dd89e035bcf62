package com.mideren.curation.keywordresearch.service;

import com.mideren.curation.keywordresearch.model.KeywordResearchResult;
import com.mideren.curation.keywordresearch.model.KeywordSuggestion;
import com.mideren.curation.keywordresearch.service.util.KeywordResearchResultListener;
import com.mideren.curation.keywordresearch.service.util.KeywordSuggestionFetcher;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Service;

@Service
public class KeywordResearchService {

    private final Map<String, KeywordSuggestionFetcher> fetchersByCode = new LinkedHashMap<>();

    public KeywordResearchService(List<KeywordSuggestionFetcher> fetchers) {
        fetchers.forEach(fetcher -> fetchersByCode.put(fetcher.getCode(), fetcher));
    }

    public KeywordSuggestionFetcher getFetcherForCode(String code) {
        return fetchersByCode.get(code);
    }

    /**
     * Off the FX thread, asks the fetcher for the query and for the query followed by a space and
     * each letter a to z. The listener gets the groups that have suggestions, each with its letter
     * as shortcut and the query's own group with the query, or the first failure.
     */
    public void queryForSuggestions(String query, String countryCode, String languageCode, String fetcherCode,
                                    KeywordResearchResultListener listener) {
        KeywordSuggestionFetcher fetcher = getFetcherForCode(fetcherCode);
        CompletableFuture.runAsync(() -> {
            try {
                Map<String, String> shortCutLetters = new LinkedHashMap<>();
                shortCutLetters.put(query, query);
                for (char letter = 'a'; letter <= 'z'; letter++) {
                    shortCutLetters.put(query + " " + letter, String.valueOf(letter));
                }
                Map<String, List<KeywordSuggestion>> results = new LinkedHashMap<>();
                for (String originKeyword : shortCutLetters.keySet()) {
                    List<KeywordSuggestion> suggestions = fetcher.fetchSuggestions(originKeyword, countryCode, languageCode);
                    if (!suggestions.isEmpty()) {
                        results.put(originKeyword, suggestions);
                    }
                }
                shortCutLetters.keySet().retainAll(results.keySet());
                listener.processResult(new KeywordResearchResult(results, shortCutLetters));
            } catch (Exception e) {
                listener.processError(e);
            }
        });
    }
}
