package com.mideren.curation.keywordresearch.service.util;

import com.mideren.curation.keywordresearch.model.KeywordResearchResult;

/**
 * Receives the outcome of a query, off the FX thread.
 */
public interface KeywordResearchResultListener {

    void processResult(KeywordResearchResult keywordResearchResult);

    void processError(Exception ex);
}
