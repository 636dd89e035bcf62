package com.mideren.curation.keywordresearch.model;

import java.util.Map;

/**
 * A suggested keyword with what its fetcher knows of it, such as "Volume", "CPC" or "Competition".
 */
public class KeywordSuggestion {
    private final String keyword;
    private final Map<String, Object> additionalDetails;

    public KeywordSuggestion(String keyword, Map<String, Object> additionalDetails) {
        this.keyword = keyword;
        this.additionalDetails = additionalDetails;
    }

    public String getKeyword() {
        return keyword;
    }

    public Map<String, Object> getAdditionalDetails() {
        return additionalDetails;
    }
}
