/*
 * Drives the content builder tab by rebuilding its channel list and account checkboxes whenever
 * SettingsService's lists change. Picking a channel reads its feed off the FX thread, then lists
 * the items in batches; picking an item loads its page into the preview. Publishing turns each
 * ticked account into a background task that posts either HTML to Tumblr or tag-stripped text plus
 * the previewed URL to LinkedIn. The feed list and the shown count are shared between readChannel
 * and showNextBatch and are only touched on the FX thread.
 */
package com.mideren.curation.contentbuilder.gui;

import com.mideren.curation.contentbuilder.model.ExternalPost;
import com.mideren.curation.contentbuilder.model.Post;
import com.mideren.curation.contentbuilder.util.PasteInterceptor;
import com.mideren.curation.main.gui.DialogUtils;
import com.mideren.curation.settings.gui.RssChannelListGuiBuilder;
import com.mideren.curation.settings.model.Account;
import com.mideren.curation.settings.model.AccountType;
import com.mideren.curation.settings.model.RssChannel;
import com.mideren.curation.settings.service.SettingsService;
import com.mideren.curation.social.networks.linkedin.LinkedInPoster;
import com.mideren.curation.social.networks.tumblr.TumblrPoster;
import com.mideren.curation.taskmonitor.model.BackgroundTask;
import com.mideren.curation.taskmonitor.model.TaskMonitor;
import com.mideren.curation.taskmonitor.service.TaskService;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Controller of the content builder view: reads a channel's feed, previews its items, and
 * publishes the composed post to the ticked accounts.
 */
public class ContentBuilderController {

    /**
     * Items added to the list per step; a 25-item feed shows 10, then 20, then 25.
     */
    private static final int BATCH_SIZE = 10;

    @FXML
    private AnchorPane rssChannelsPane;

    @FXML
    private StackPane externalPostsPane;

    @FXML
    private WebView previewWebView;

    @FXML
    private TextField titleTextField;

    @FXML
    private HTMLEditor htmlEditor;

    @FXML
    private VBox accountsBox;

    @Autowired
    RssChannelListGuiBuilder rssChannelListGuiBuilder;

    @Autowired
    ExternalPostListGuiBuilder externalPostListGuiBuilder;

    @Autowired
    SettingsService settingsService;

    @Autowired
    TaskService taskService;

    /**
     * Replaced by each successful feed read; showNextBatch always lists a prefix of it.
     */
    private List<ExternalPost> feedPosts = new ArrayList<>();
    /**
     * Count of feedPosts currently listed, reset to 0 before the first batch of each read.
     */
    private int shownPostsCount;

    /**
     * Listeners fire only on changes, so both views are also built once here from the lists as
     * they stand.
     */
    @PostConstruct
    public void init() {
        settingsService.getRssChannels().addListener((Observable rssChannels) -> showRssChannels());
        settingsService.getAccounts().addListener((Observable accounts) -> showAccounts());
        showRssChannels();
        showAccounts();
        // The editor's paste button can be looked up once a layout pass has built its toolbar.
        htmlEditor.needsLayoutProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> needsLayout, Boolean wasNeeded, Boolean isNeeded) {
                // The lookup returns null until the toolbar exists; once found, the listener
                // removes itself so the paste interception is installed once.
                if (htmlEditor.lookup(".html-editor-paste") != null) {
                    needsLayout.removeListener(this);
                    PasteInterceptor.interceptPasteWithPlainTextConversion(htmlEditor);
                }
            }
        });
    }

    private void showRssChannels() {
        // Passes null where SettingsController passes a delete action, and readChannel as the
        // action for a picked channel.
        rssChannelsPane.getChildren().setAll(rssChannelListGuiBuilder.buildGui(settingsService.getRssChannels(), null, this::readChannel));
    }

    private void showAccounts() {
        // Each checkbox carries its Account as user data for publishAction; rebuilding on every
        // list change creates new checkboxes, so earlier ticks are lost.
        accountsBox.getChildren().setAll(settingsService.getAccounts().stream().map(account -> {
            CheckBox checkBox = new CheckBox(describe(account));
            checkBox.setUserData(account);
            return checkBox;
        }).toArray(Node[]::new));
    }

    private static String describe(Account account) {
        // valueOf throws if the stored code names no constant; a Tumblr account with blogName
        // "news" reads "Tumblr (news)".
        AccountType accountType = AccountType.valueOf(account.getAccountTypeCode());
        return accountType.getName() + " (" + accountType.getDescriber().apply(account) + ")";
    }

    private void readChannel(RssChannel channel) {
        // The progress indicator replaces whatever list was shown until the read ends.
        externalPostsPane.getChildren().setAll(new ProgressIndicator());
        // The feed is read on the common pool, and the result is handed back with runLater because
        // the scene may only change on the FX thread.
        CompletableFuture.supplyAsync(() -> readFeed(channel.getUrl())).whenComplete((posts, failure) -> Platform.runLater(() -> {
            if (failure != null) {
                externalPostsPane.getChildren().clear();
                // The failure arrives as a CompletionException wrapping readFeed's
                // RuntimeException, so getCause gives that exception, whose message is the
                // original one.
                DialogUtils.showWarning("Cannot read feed '" + channel.getUrl() + "': " + failure.getCause().getMessage());
                return;
            }
            feedPosts = posts;
            shownPostsCount = 0;
            showNextBatch();
        }));
    }

    private static List<ExternalPost> readFeed(String url) {
        // try-with-resources closes the reader and its connection on success and on failure.
        try (XmlReader reader = new XmlReader(new URL(url))) {
            List<ExternalPost> posts = new ArrayList<>();
            for (SyndEntry entry : new SyndFeedInput().build(reader).getEntries()) {
                // A missing description becomes an empty string, so list and preview code gets no
                // null description from here.
                posts.add(new ExternalPost(entry.getLink(), entry.getTitle(),
                        entry.getDescription() == null ? "" : entry.getDescription().getValue()));
            }
            return posts;
        } catch (Exception e) {
            // Wrapping keeps the original message, which readChannel shows in its warning.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private void showNextBatch() {
        // Math.min keeps the count within the feed; the last argument tells the list whether a
        // "more" control is still needed, false once all 25 of 25 are shown.
        shownPostsCount = Math.min(shownPostsCount + BATCH_SIZE, feedPosts.size());
        // The list gets a prefix view of feedPosts, previewWebView's loader as the item action and
        // this method as the "more" action.
        externalPostsPane.getChildren().setAll(externalPostListGuiBuilder.buildGui(feedPosts.subList(0, shownPostsCount),
                previewWebView.getEngine()::load, this::showNextBatch, shownPostsCount < feedPosts.size()));
    }

    public void publishAction() {
        String title = titleTextField.getText();
        String html = htmlEditor.getHtmlText();
        // Tags are dropped but entities stay: "<p>Tom &amp; Jerry</p>" becomes "Tom &amp; Jerry".
        String text = html.replaceAll("<[^>]*>", "");
        String previewedUrl = previewWebView.getEngine().getLocation();
        // The cast holds because showAccounts puts only CheckBoxes in accountsBox; one task is
        // made per ticked account, and none ticked gives an empty list.
        List<BackgroundTask> tasks = accountsBox.getChildren().stream()
                .map(node -> (CheckBox) node)
                .filter(CheckBox::isSelected)
                .map(checkBox -> publishTask((Account) checkBox.getUserData(), title, html, text, previewedUrl))
                .collect(Collectors.toList());
        taskService.runTasksWithMonitor(tasks);
    }

    private static BackgroundTask publishTask(Account account, String title, String html, String text, String url) {
        return new BackgroundTask() {
            @Override
            public String getName() {
                return describe(account);
            }

            @Override
            public void perform(TaskMonitor monitor) {
                monitor.setStatus("Running");
                try {
                    // Any type other than TUMBLR takes the LinkedIn branch.
                    if (AccountType.valueOf(account.getAccountTypeCode()) == AccountType.TUMBLR) {
                        TumblrPoster.post(new Post(title, html), account, monitor::setDetailedStatus);
                    } else {
                        LinkedInPoster.post(title, text, url, account, monitor::setDetailedStatus);
                    }
                    monitor.setStatus("Done");
                } catch (Exception e) {
                    // A failure goes to the monitor instead of being thrown, and the status stays
                    // "Running" instead of "Done".
                    monitor.failed(e);
                }
            }
        };
    }
}
