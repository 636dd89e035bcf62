/*
 * Runs the settings tab: lists accounts and RSS channels from SettingsService, rebuilding each
 * list on any change, and offers adding, editing and deleting them. Tumblr accounts and RSS
 * channels are entered through DialogUtils.displayPrompter, whose consumer saves the result;
 * LinkedIn accounts go through LinkedinAccountConfigurer. Saves and deletes go to SettingsService,
 * whose list changes drive the redraw here and in the content builder.
 */
package com.mideren.curation.settings.gui;

import com.mideren.curation.main.gui.DialogUtils;
import com.mideren.curation.settings.model.Account;
import com.mideren.curation.settings.model.AccountType;
import com.mideren.curation.settings.model.RssChannel;
import com.mideren.curation.settings.service.SettingsService;
import com.mideren.curation.social.networks.linkedin.LinkedinAccountConfigurer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.Observable;
import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Controller of the settings view: the accounts to publish to and the RSS channels to read.
 */
public class SettingsController {

    /**
     * The credential keys that LinkedinAccountConfigurer stores and the posters read, in the
     * prompter's order.
     */
    private static final Map<String, String> CREDENTIAL_LABELS = new LinkedHashMap<>();

    static {
        // Insertion order is the prompter's row order; promptForCredentials drops one of the first
        // two keys per type.
        CREDENTIAL_LABELS.put("user", "Account name");
        CREDENTIAL_LABELS.put("blogName", "Blog name");
        CREDENTIAL_LABELS.put("consumerApiKey", "Consumer API key");
        CREDENTIAL_LABELS.put("consumerApiSecret", "Consumer API secret");
        CREDENTIAL_LABELS.put("accessToken", "Access token");
        CREDENTIAL_LABELS.put("accessTokenSecret", "Access token secret");
    }

    @FXML
    private StackPane accountsPane;

    @FXML
    private AnchorPane rssChannelsPane;

    @Autowired
    AccountListGuiBuilder accountListGuiBuilder;

    @Autowired
    RssChannelListGuiBuilder rssChannelListGuiBuilder;

    @Autowired
    SettingsService settingsService;

    @PostConstruct
    public void init() {
        // Listeners fire only on changes, so both lists are also drawn once below.
        settingsService.getAccounts().addListener((Observable accounts) -> showAccounts());
        settingsService.getRssChannels().addListener((Observable rssChannels) -> showRssChannels());
        showAccounts();
        showRssChannels();
    }

    private void showAccounts() {
        // Deletion goes straight to SettingsService; AccountType::valueOf lets the list resolve
        // each stored type code.
        accountsPane.getChildren().setAll(accountListGuiBuilder.buildGui(settingsService.getAccounts(),
                settingsService::deleteAccount, this::editAccount, AccountType::valueOf));
    }

    private void showRssChannels() {
        // Channels here can only be deleted, so null is passed for the picked-channel action.
        rssChannelsPane.getChildren().setAll(rssChannelListGuiBuilder.buildGui(settingsService.getRssChannels(),
                settingsService::deleteRssChannel, null));
    }

    public void addLinkedinAccount() {
        new LinkedinAccountConfigurer(credentials -> settingsService.saveAccount(new Account(AccountType.LINKEDIN, credentials)))
                .createLinkedinCredentials();
    }

    public void addTumblrAccount() {
        // The empty map gives a prompter with blank fields; Account copies it into its own
        // HashMap, so the later putAll does not write into the immutable empty map.
        promptForCredentials(new Account(AccountType.TUMBLR, Collections.emptyMap()), "Add Tumblr account");
    }

    private void editAccount(Account account) {
        promptForCredentials(account, "Edit " + AccountType.valueOf(account.getAccountTypeCode()).getName() + " account");
    }

    /**
     * Asks for the credentials of the account's type, filled with those it has, and stores the
     * account with what was entered.
     */
    private void promptForCredentials(Account account, String title) {
        // A Tumblr account drops "user" and gets the five fields from blogName on; any other type
        // drops "blogName" and keeps "user".
        String otherTypesKey = account.getAccountTypeCode().equals(AccountType.TUMBLR.name()) ? "user" : "blogName";
        Map<String, String> labelsForKeys = new LinkedHashMap<>(CREDENTIAL_LABELS);
        labelsForKeys.remove(otherTypesKey);
        Map<String, String> initialValues = new HashMap<>();
        // Stored credentials must be Strings, or the cast throws before the dialog opens.
        account.getCredentials().forEach((key, value) -> initialValues.put(key, (String) value));
        DialogUtils.displayPrompter(labelsForKeys, initialValues, title, "Enter the account's credentials.", "Save",
                enteredValues -> {
                    // The same instance is changed and saved, so an edited account keeps its id
                    // and list position while a new one is appended.
                    account.getCredentials().putAll(enteredValues);
                    settingsService.saveAccount(account);
                });
    }

    public void addRssChannel() {
        Map<String, String> labelsForKeys = new LinkedHashMap<>();
        labelsForKeys.put("url", "Feed URL");
        labelsForKeys.put("category", "Category");
        // The new channel gets a fresh id, so adding a URL twice gives two channels; blank fields
        // are saved as empty strings.
        DialogUtils.displayPrompter(labelsForKeys, Collections.emptyMap(), "Add RSS channel",
                "Enter the feed's URL and the category to list it under.", "Add",
                enteredValues -> settingsService.saveRssChannel(new RssChannel(enteredValues.get("url"), enteredValues.get("category"))));
    }
}
