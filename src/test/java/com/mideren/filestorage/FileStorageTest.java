/*
 * Tests FileStorage over one JSON file per entity. The first test writes an Account and an
 * RssChannel, reads each back, deletes the account and expects no reported errors. The second test
 * checks error reporting. It puts a malformed .json file and a non-.json file next to a valid one,
 * then points a storage at a regular file so that writes fail, and checks the messages gathered in
 * the shared errors list.
 */
package com.mideren.filestorage;

import static org.junit.jupiter.api.Assertions.*;

import com.mideren.curation.settings.model.Account;
import com.mideren.curation.settings.model.AccountType;
import com.mideren.curation.settings.model.RssChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStorageTest {

    /**
     * JUnit creates a fresh temporary directory for each test and removes it afterwards, so files
     * written by one test never appear in the other.
     */
    @TempDir
    Path directory;

    /**
     * Receives the messages that storages built by storage() report. JUnit makes a new test
     * instance per method, so the list starts empty in each test.
     */
    private final List<String> errors = new ArrayList<>();

    /**
     * Each entity gets a file named by the id function plus ".json". The same id function goes to
     * the error consumer, which the expected "Cannot write 'lost'" message shows is used to name
     * the failed item.
     */
    private <T> FileStorage<T> storage(Class<T> type, Path path, Function<T, String> id) {
        return FileStorageBuilder.forEntitiesInDirectory(type, path.toString())
                .withJsonFormat()
                .withTextualErrorConsumer(errors::add, id)
                .withFileNameProvider(item -> id.apply(item) + ".json")
                .build();
    }

    @Test
    void itemsRoundTripThroughJsonFilesAndAreDeleted() throws Exception {
        // Each type gets its own subdirectory, so each readAll().get(0) below meets only the one
        // file of its own type.
        FileStorage<Account> accounts = storage(Account.class, directory.resolve("accounts"), Account::getId);
        Account account = new Account(AccountType.TUMBLR, Map.of("blogName", "blog", "accessToken", "token"));
        accounts.write(account);
        FileStorage<RssChannel> channels = storage(RssChannel.class, directory.resolve("channels"), RssChannel::getId);
        channels.write(new RssChannel("https://example.org/feed", "news"));

        Account read = accounts.readAll().get(0);
        assertEquals(account.getId(), read.getId());
        // The account type comes back as its code string and the credentials as an equal map.
        assertEquals("TUMBLR", read.getAccountTypeCode());
        assertEquals(Map.of("blogName", "blog", "accessToken", "token"), read.getCredentials());
        RssChannel channel = channels.readAll().get(0);
        assertEquals("https://example.org/feed", channel.getUrl());
        assertEquals("news", channel.getCategory());

        // Deleting the read copy rather than the written object still hits the right file, because
        // both have the same id and so the same file name.
        accounts.delete(read);
        assertEquals(List.of(), accounts.readAll());
        // Neither round trip nor the delete may report anything.
        assertEquals(List.of(), errors);
    }

    @Test
    void unreadableFilesAreReportedAndSkippedAndWriteFailuresReported() throws Exception {
        // Files are named by URL here, so the channel "kept" lands in kept.json beside the two
        // hand-written files.
        FileStorage<RssChannel> channels = storage(RssChannel.class, directory, RssChannel::getUrl);
        channels.write(new RssChannel("kept", "news"));
        Files.writeString(directory.resolve("broken.json"), "{not json");
        Files.writeString(directory.resolve("notes.txt"), "{not json either");

        List<RssChannel> read = channels.readAll();
        assertEquals(1, read.size());
        assertEquals("kept", read.get(0).getUrl());
        // Both hand-written files hold invalid JSON, yet exactly one error is expected, so
        // notes.txt must be skipped rather than parsed.
        assertEquals(1, errors.size());
        // Passing the message as the assertion text shows the actual message if the prefix does
        // not match.
        assertTrue(errors.get(0).startsWith("Cannot read file '" + directory.resolve("broken.json") + "', error: FileStorageException"), errors.get(0));

        // The storage directory is the regular file notes.txt, so lost.json cannot be created
        // under it. The failure is reported using the URL as the id, at index 1 because the
        // earlier read error is still in the list.
        FileStorage<RssChannel> blocked = storage(RssChannel.class, directory.resolve("notes.txt"), RssChannel::getUrl);
        blocked.write(new RssChannel("lost", "news"));
        assertTrue(errors.get(1).startsWith("Cannot write 'lost' error:"), errors.get(1));
    }
}
