/*
 * Checks keyword research both through the Keyword research tab and through KeywordResearchService
 * directly, with ProgramDriver and the stub server answering the program's suggestion requests.
 * The first test enters a query and inspects the accordion of suggestion groups and the letter
 * links above it. The second checks the alerts for a blank query and for a stopped stub server,
 * which it restarts afterwards. The third passes a fetcher that always throws and expects the
 * error at the listener.
 */
package com.mideren.curation;

import static com.mideren.curation.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mideren.curation.keywordresearch.model.KeywordResearchResult;
import com.mideren.curation.keywordresearch.model.KeywordSuggestion;
import com.mideren.curation.keywordresearch.service.GoogleSuggestionFetcher;
import com.mideren.curation.keywordresearch.service.KeywordResearchService;
import com.mideren.curation.keywordresearch.service.util.KeywordResearchResultListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeywordResearchTest {

    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    @Test
    void enterShowsSuggestionGroupsWithWorkingLetterLinks() throws Exception {
        openTab("Keyword research");
        onFx(() -> {
            TextField query = (TextField) window("Curation").getScene().lookup("#queryTextField");
            query.setText("java");
            // A KEY_PRESSED Enter event with no modifiers starts the search from the field itself,
            // without the Search button.
            query.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        StackPane results = inView("Keyword research", "#resultsPane");
        // The pane is filled asynchronously; the wait needs it to be visible and to have at least
        // one child.
        waitUntil("the results", () -> results.isVisible() && !results.getChildren().isEmpty());

        // The suggestion groups sit in an Accordion inside the pane's ScrollPane.
        Accordion groups = onFx(() -> (Accordion) ((ScrollPane) results.lookup(".scroll-pane")).getContent());
        List<String> titles = onFx(() -> groups.getPanes().stream().map(TitledPane::getText).collect(Collectors.toList()));
        // no word of the stand-in's list begins with k or x, so those groups are left out
        assertEquals("java", titles.get(0));
        assertTrue(titles.containsAll(List.of("java a", "java q", "java z")), titles.toString());
        assertFalse(titles.contains("java k") || titles.contains("java x"), titles.toString());
        List<String> links = onFx(() -> results.lookupAll(".hyperlink").stream()
                .map(link -> ((Hyperlink) link).getText()).collect(Collectors.toList()));
        // There is one link per group: the first shows the whole query, and the next one shows the
        // letter a.
        assertEquals(titles.size(), links.size());
        assertEquals(List.of("java", "a"), links.subList(0, 2));
        // Export becomes enabled once results are shown.
        assertFalse(onFx(() -> ((Button) window("Curation").getScene().lookup("#exportButton")).isDisabled()));

        // Firing the z link expands the java z group at once, while its suggestions arrive later,
        // hence the wait for java zoom.
        onFx(() -> button(results, "z").fire());
        assertEquals("java z", onFx(() -> groups.getExpandedPane().getText()));
        waitUntil("the z group's suggestions", () -> texts(groups.getExpandedPane()).contains("java zoom"));
    }

    @Test
    void blankQueryAndUnreachableServiceAreWarnedOf() throws Exception {
        openTab("Keyword research");
        // A query of only spaces counts as blank and gives the warning alert.
        onFx(() -> ((TextField) window("Curation").getScene().lookup("#queryTextField")).setText("   "));
        fire("Curation", "Search");
        assertEquals("Please specify query string", dismissAlert());

        // With the stub server stopped, the connection is refused; the finally block restarts it
        // so later tests in the same JVM can reach it again.
        stopStub();
        try {
            onFx(() -> ((TextField) window("Curation").getScene().lookup("#queryTextField")).setText("java"));
            fire("Curation", "Search");
            assertEquals("Cannot fetch keyword suggestions: Connection refused", dismissAlert());
        } finally {
            startStub();
        }
    }

    @Test
    void fetcherFailureGoesToTheListener() throws Exception {
        // Overriding fetchSuggestions to throw keeps this test off the network and away from the
        // UI.
        GoogleSuggestionFetcher failingFetcher = new GoogleSuggestionFetcher() {
            @Override
            public List<KeywordSuggestion> fetchSuggestions(String query, String countryCode, String languageCode) throws IOException {
                throw new IOException("unreachable");
            }
        };
        CompletableFuture<Exception> failure = new CompletableFuture<>();
        // The listener completes the future on an error and fails it on a result, so get below
        // either returns the exception or rethrows the AssertionError.
        new KeywordResearchService(List.of(failingFetcher)).queryForSuggestions("java", "us", "en", "google",
                new KeywordResearchResultListener() {
                    @Override
                    public void processResult(KeywordResearchResult keywordResearchResult) {
                        failure.completeExceptionally(new AssertionError("a result despite the failure"));
                    }

                    @Override
                    public void processError(Exception ex) {
                        failure.complete(ex);
                    }
                });
        // The timeout bounds the wait whether the service calls the listener on this thread or on
        // another.
        assertEquals("unreachable", failure.get(10, TimeUnit.SECONDS).getMessage());
    }
}
