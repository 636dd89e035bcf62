/*
 * Checks account and RSS channel settings through the Settings tab and then checks what was stored
 * by loading a fresh SettingsService. One test adds LinkedIn accounts with a wrong and a right
 * approval code, another adds, edits and deletes a Tumblr account, and the third groups channels
 * by category and deletes one. The names used here differ from those in the other test classes,
 * which share the same running program and stored settings.
 */
package com.mideren.curation;

import static com.mideren.curation.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mideren.curation.settings.model.Account;
import com.mideren.curation.settings.model.RssChannel;
import com.mideren.curation.settings.service.SettingsService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsTest {

    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    /**
     * What a new start of the program reads from the storage.
     */
    private static SettingsService storedSettings() {
        SettingsService settings = new SettingsService();
        settings.load();
        return settings;
    }

    @Test
    void linkedinAccountIsAddedThroughTheApprovalAndAWrongCodeIsRefused() throws Exception {
        // The wrong code gives an alert mentioning verifier_rejected, and no row is added for that
        // user.
        addLinkedinAccount("refused person", "wrong");
        assertTrue(dismissAlert().contains("verifier_rejected"));
        addLinkedinAccount("approved person", null);
        Node accounts = inView("Settings", "#accountsPane");
        waitUntil("the LinkedIn row", () -> texts(accounts).contains("(approved person)"));
        assertFalse(onFx(() -> texts(accounts)).contains("(refused person)"));
        // The stored account is found by the user entry in its credentials map; the access token
        // obtained from the stub server is expected to begin with at.
        Account stored = storedSettings().getAccounts().stream()
                .filter(account -> "approved person".equals(account.getCredentials().get("user"))).findFirst().orElseThrow();
        assertEquals("LINKEDIN", stored.getAccountTypeCode());
        assertTrue(((String) stored.getCredentials().get("accessToken")).startsWith("at"));
    }

    @Test
    void tumblrAccountIsAddedEditedAndDeleted() throws Exception {
        addTumblrAccount("first-blog");
        Node accounts = inView("Settings", "#accountsPane");
        waitUntil("the Tumblr row", () -> texts(accounts).contains("(first-blog)"));
        Node row = cell(accounts, "(first-blog)");
        onFx(() -> button(row, "edit").fire());
        awaitWindow("Edit Tumblr account");
        // The edit dialog is expected to be prefilled with the stored access token.
        assertEquals("token", ((TextField) lookup("Edit Tumblr account", "#accessToken")).getText());
        // Only blogName is changed; the other fields keep their prefilled values.
        prompt("Edit Tumblr account", Map.of("blogName", "renamed-blog"), "Save");
        waitUntil("the renamed row", () -> texts(accounts).contains("(renamed-blog)") && !texts(accounts).contains("(first-blog)"));
        // The rename must reach the storage, not only the list.
        assertTrue(storedSettings().getAccounts().stream().anyMatch(account -> "renamed-blog".equals(account.getCredentials().get("blogName"))));

        Node renamedRow = cell(accounts, "(renamed-blog)");
        onFx(() -> button(renamedRow, "delete").fire());
        waitUntil("the row to go", () -> !texts(accounts).contains("(renamed-blog)"));
        assertTrue(storedSettings().getAccounts().stream().noneMatch(account -> "renamed-blog".equals(account.getCredentials().get("blogName"))));
    }

    @Test
    void rssChannelsAreGroupedByCategoryAndDeleted() throws Exception {
        // Two channels go to settings-news and one to settings-blogs; each pane title shows its
        // category followed by its channel count in parentheses.
        addRssChannel("https://example.org/b.xml", "settings-news");
        addRssChannel("https://example.org/a.xml", "settings-news");
        addRssChannel("https://example.org/c.xml", "settings-blogs");
        Node channels = inView("Settings", "#rssChannelsPane");
        waitUntil("both categories", () -> ((Accordion) ((ScrollPane) channels.lookup(".scroll-pane")).getContent()).getPanes()
                .stream().map(TitledPane::getText).collect(Collectors.toList()).containsAll(List.of("settings-news (2)", "settings-blogs (1)")));

        // channelRow expands the settings-blogs group so that the row and its delete button exist.
        Node row = channelRow("Settings", "https://example.org/c.xml");
        onFx(() -> button(row, "delete").fire());
        waitUntil("the channel to go", () -> !texts(channels).contains("https://example.org/c.xml"));
        List<String> stored = storedSettings().getRssChannels().stream().map(RssChannel::getUrl).collect(Collectors.toList());
        // Deleting one channel must leave the channels of the other category stored.
        assertTrue(stored.containsAll(List.of("https://example.org/a.xml", "https://example.org/b.xml")));
        assertFalse(stored.contains("https://example.org/c.xml"));
    }
}
