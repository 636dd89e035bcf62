/*
 * Loads the accounts and RSS channels from files after construction and keeps them in observable
 * lists the views listen to. Each save or delete changes the file first and then the list, and
 * that list change makes the controllers rebuild their views. Both storages are built the same
 * way, in a per-type directory under ~/.curation.
 */
package com.mideren.curation.settings.service;

import com.mideren.curation.main.gui.DialogUtils;
import com.mideren.curation.settings.model.Account;
import com.mideren.curation.settings.model.AccountType;
import com.mideren.curation.settings.model.RssChannel;
import com.mideren.filestorage.FileStorage;
import com.mideren.filestorage.FileStorageBuilder;

import java.nio.file.Paths;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

/**
 * Keeps the accounts and RSS channels, one JSON file per item under the user's home. The views
 * follow the lists, which change on each save and delete.
 */
@Service
public class SettingsService {

    /**
     * Storages are built while fields initialize, before load runs as the PostConstruct method.
     */
    private final FileStorage<Account> accountStorage = storageFor(Account.class, "accounts", Account::getId,
            account -> AccountType.valueOf(account.getAccountTypeCode()).getName() + " account");
    private final FileStorage<RssChannel> rssChannelStorage = storageFor(RssChannel.class, "rssChannels",
            RssChannel::getId, RssChannel::getUrl);

    /**
     * Views attach listeners to these same instances, so they are filled with setAll and never
     * replaced.
     */
    private final ObservableList<Account> accounts = FXCollections.observableArrayList();
    private final ObservableList<RssChannel> rssChannels = FXCollections.observableArrayList();

    @PostConstruct
    public void load() {
        accounts.setAll(accountStorage.readAll());
        rssChannels.setAll(rssChannelStorage.readAll());
    }

    public ObservableList<Account> getAccounts() {
        return accounts;
    }

    public ObservableList<RssChannel> getRssChannels() {
        return rssChannels;
    }

    public void saveAccount(Account account) {
        save(accountStorage, accounts, account);
    }

    /**
     * The file is deleted before the item leaves the list, so no listener sees a removal that is
     * not on disk.
     */
    public void deleteAccount(Account account) {
        accountStorage.delete(account);
        accounts.remove(account);
    }

    public void saveRssChannel(RssChannel rssChannel) {
        save(rssChannelStorage, rssChannels, rssChannel);
    }

    public void deleteRssChannel(RssChannel rssChannel) {
        rssChannelStorage.delete(rssChannel);
        rssChannels.remove(rssChannel);
    }

    private static <T> void save(FileStorage<T> storage, ObservableList<T> items, T item) {
        storage.write(item);
        // indexOf uses equals, which neither Account nor RssChannel overrides, so an item is found
        // only if this exact instance is in the list.
        int index = items.indexOf(item);
        if (index < 0) {
            items.add(item);
        } else {
            // set replaces the item in place and fires a change even when it is the same object,
            // so the views redraw with edited values.
            items.set(index, item);
        }
    }

    private static <T> FileStorage<T> storageFor(Class<T> itemType, String directory, Function<T, String> idProvider,
                                                 Function<T, String> itemNameProducer) {
        // For accounts this gives <home>/.curation/accounts, one <id>.json file per item.
        String path = Paths.get(System.getProperty("user.home"), ".curation", directory).toString();
        // DialogUtils.showWarning and the item name function are handed to the storage's error
        // reporting.
        return FileStorageBuilder.forEntitiesInDirectory(itemType, path)
                .withJsonFormat()
                .withTextualErrorConsumer(DialogUtils::showWarning, itemNameProducer)
                .withFileNameProvider(item -> idProvider.apply(item) + ".json")
                .build();
    }
}
