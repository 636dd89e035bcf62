package com.mideren.curation.keywordresearch.model;

import java.util.List;
import java.util.Map;

/**
 * Suggestions grouped by the keyword they were asked for, and each group's shortcut link text.
 */
public class KeywordResearchResult {
    private final Map<String, List<KeywordSuggestion>> results;
    private final Map<String, String> shortCutLetters;

    public KeywordResearchResult(Map<String, List<KeywordSuggestion>> results, Map<String, String> shortCutLetters) {
        this.results = results;
        this.shortCutLetters = shortCutLetters;
    }

    public Map<String, List<KeywordSuggestion>> getResults() {
        return results;
    }

    public Map<String, String> getShortCutLetters() {
        return shortCutLetters;
    }
}
