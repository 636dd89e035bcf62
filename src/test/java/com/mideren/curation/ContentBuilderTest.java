/*
 * Drives the running program's Content builder tab through ProgramDriver, using RSS feeds and HTML
 * pages written to a JUnit temporary directory and the stub server whose output ProgramDriver
 * collects in stubLog. One test lists a thirteen-item feed in batches, previews a post and reads
 * the alert for an unreadable channel. Another pastes rich text, publishes to three accounts, then
 * checks each Progress monitor row and what the stub server logged. The last runs a failing
 * BackgroundTask through TaskService directly; all three share the one program instance that start
 * brings up.
 */
package com.mideren.curation;

import static com.mideren.curation.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mideren.curation.contentbuilder.model.ExternalPost;
import com.mideren.curation.taskmonitor.model.BackgroundTask;
import com.mideren.curation.taskmonitor.model.TaskMonitor;
import com.mideren.curation.taskmonitor.service.TaskService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentBuilderTest {

    @TempDir
    static Path pages;

    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    @Test
    void feedIsListedInBatchesAndItsItemsPreviewed() throws Exception {
        // Builds thirteen RSS items whose links are file: URIs of page1.html to page13.html in the
        // temporary directory; of these only page2.html is written, because only the second item
        // is previewed.
        String items = IntStream.rangeClosed(1, 13).mapToObj(i -> "<item><title>Item " + i + "</title><link>"
                + pages.resolve("page" + i + ".html").toUri() + "</link><description>About " + i + "</description></item>")
                .collect(Collectors.joining());
        Path feed = Files.writeString(pages.resolve("feed.xml"), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Feed</title><link>https://example.org</link><description>Items</description>" + items + "</channel></rss>");
        Files.writeString(pages.resolve("page2.html"), "<html><body>Second page</body></html>");
        addRssChannel(feed.toUri().toString(), "builder-feeds");
        // This channel's file is never written, so selecting it at the end of the test must fail.
        addRssChannel(pages.resolve("missing.xml").toUri().toString(), "builder-feeds");
        openTab("Content builder");

        click(channelRow("Content builder", feed.toUri().toString()));
        Node posts = inView("Content builder", "#externalPostsPane");
        // The test expects eleven entries for the first batch: Item 1 comes first and an entry
        // titled FETCH MORE is the eleventh.
        waitUntil("the first batch", () -> titles(posts).size() == 11);
        assertEquals("Item 1", onFx(() -> titles(posts).get(0)));
        assertEquals("FETCH MORE", onFx(() -> titles(posts).get(10)));
        // ListView only creates cells for rows it shows, so the list is scrolled to the last entry
        // before cell looks for the Fetch more row.
        onFx(() -> ((ListView<?>) posts.lookup(".list-view")).scrollTo(10));
        Node fetchMore = cell(posts, "Fetch more");
        onFx(() -> button(fetchMore, "Fetch more").fire());
        // Once more posts are fetched, the FETCH MORE entry is gone and the list holds exactly
        // Item 1 to Item 13, in order.
        waitUntil("the rest", () -> titles(posts).equals(IntStream.rangeClosed(1, 13).mapToObj(i -> "Item " + i).collect(Collectors.toList())));

        // Scrolls back to the top so that a cell for Item 2 exists again.
        onFx(() -> ((ListView<?>) posts.lookup(".list-view")).scrollTo(0));
        Node second = cell(posts, "Item 2");
        onFx(() -> button(second, "Item 2").fire());
        WebView preview = inView("Content builder", "#previewWebView");
        // Clicking the post should load its link in the preview; the location is compared with the
        // file: URI string of page2.html.
        waitUntil("the preview", () -> pages.resolve("page2.html").toUri().toString().equals(preview.getEngine().getLocation()));

        click(channelRow("Content builder", pages.resolve("missing.xml").toUri().toString()));
        // dismissAlert also closes the dialog, so no leftover alert is picked up by a later test.
        assertTrue(dismissAlert().startsWith("Cannot read feed"));
    }

    /**
     * Returns an empty list while the pane has no list yet, which keeps waitUntil polling instead
     * of failing; callers run it on the FX thread through onFx or waitUntil.
     */
    private static List<String> titles(Node posts) {
        ListView<?> list = (ListView<?>) posts.lookup(".list-view");
        return list == null ? List.of() : list.getItems().stream()
                .map(post -> ((ExternalPost) post).getTitle()).collect(Collectors.toList());
    }

    @Test
    void pasteIsPlainAndPublishingReportsEachAccount() throws Exception {
        // The third account gets its access token overwritten with forged through its edit dialog,
        // so its publish is expected to end with a 401 response.
        addTumblrAccount("builder-blog");
        addLinkedinAccount("builder-person", null);
        addLinkedinAccount("forged-person", null);
        Node forged = cell(inView("Settings", "#accountsPane"), "(forged-person)");
        onFx(() -> button(forged, "edit").fire());
        prompt("Edit LinkedIn account", Map.of("accessToken", "forged"), "Save");

        openTab("Content builder");
        HTMLEditor editor = inView("Content builder", "#htmlEditor");
        // The clipboard holds both an HTML and a plain-text version; the assertion after the paste
        // checks that no <b> tag reached the editor.
        onFx(() -> {
            ClipboardContent rich = new ClipboardContent();
            rich.putHtml("<b>bold words</b>");
            rich.putString("bold words");
            Clipboard.getSystemClipboard().setContent(rich);
        });
        click(editor.lookup(".web-view"));
        // Sends Ctrl+V as a KEY_PRESSED event (the second boolean flag is controlDown) to the
        // editor's inner WebView after the robot click has focused it.
        onFx(() -> editor.lookup(".web-view").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.V, false, true, false, false)));
        waitUntil("the paste", () -> editor.getHtmlText().contains("bold words"));
        assertFalse(onFx(editor::getHtmlText).contains("<b>"));

        WebView preview = inView("Content builder", "#previewWebView");
        String previewed = pages.resolve("shown.html").toUri().toString();
        Files.writeString(pages.resolve("shown.html"), "<html><body>Shown</body></html>");
        // Sets the title, body and preview location directly so that the published content is
        // known in advance.
        onFx(() -> {
            ((TextField) editor.getScene().lookup("#titleTextField")).setText("Weekly pick");
            editor.setHtmlText("<p>Hello <b>world</b></p>");
            preview.getEngine().load(previewed);
        });
        waitUntil("the preview", () -> previewed.equals(preview.getEngine().getLocation()));
        List<String> ticked = List.of("Tumblr (builder-blog)", "LinkedIn (builder-person)", "LinkedIn (forged-person)");
        // The account check boxes appear asynchronously, so the test waits until all three labels
        // are present before ticking them.
        waitUntil("the accounts to publish to", () -> texts(editor.getScene().lookup("#accountsBox")).containsAll(ticked));
        onFx(() -> descendants(editor.getScene().lookup("#accountsBox"))
                .filter(node -> node instanceof CheckBox && ticked.contains(((CheckBox) node).getText()))
                .forEach(box -> ((CheckBox) box).setSelected(true)));
        // Only the log written after this point is checked, so lines from earlier tests or from
        // the account setup cannot match.
        int logLength = stubLog.length();
        fire("Curation", "Publish");

        TableView<TaskMonitor> rows = lookup("Progress monitor", "#taskTableView");
        // Each row's status and detailed status are joined with a space; the map is rebuilt on
        // every poll, so the wait ends only once all three rows show exactly these texts.
        Map<String, String> expected = Map.of("Tumblr (builder-blog)", "Done Posted", "LinkedIn (builder-person)", "Done Posting share",
                "LinkedIn (forged-person)", "Failed RuntimeException: Response code: 401");
        waitUntil("each row to end", () -> rows.getItems().stream().collect(Collectors.toMap(TaskMonitor::getName,
                row -> row.getStatus().get() + " " + row.getDetailedStatus().get())).equals(expected));
        String log = stubLog.substring(logLength);
        // The Tumblr post carries the title as quote followed by the HTML body, while the LinkedIn
        // share joins title, plain text and the previewed URL with commas.
        assertTrue(log.contains("Tumblr post: {quote=Weekly pick, <html"), log);
        assertTrue(log.contains("Hello <b>world</b>"), log);
        assertTrue(log.contains("LinkedIn share: {\"comment\":\"Weekly pick,Hello world, " + previewed + "\""), log);
    }

    @Test
    void aFailingTaskEndsItsRowAsFailedAndThePoolEnds() throws Exception {
        // Hides any Progress monitor left open by the previous test, so that the lookup below
        // finds this test's window and its row 0 is the failing task.
        onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && "Progress monitor".equals(((Stage) w).getTitle()))
                .collect(Collectors.toList()).forEach(Window::hide));
        // Receives the pool thread that ran the task, so the test can later check that this thread
        // ends.
        CompletableFuture<Thread> worker = new CompletableFuture<>();
        BackgroundTask failing = new BackgroundTask() {
            @Override
            public String getName() {
                return "Failing task";
            }

            @Override
            public void perform(TaskMonitor monitor) {
                worker.complete(Thread.currentThread());
                throw new IllegalStateException("broken");
            }
        };
        // Called on the FX thread; afterwards the test expects a Progress monitor window holding
        // the task's row.
        onFx(() -> new TaskService().runTasksWithMonitor(List.of(failing)));

        TableView<TaskMonitor> rows = lookup("Progress monitor", "#taskTableView");
        // The expected text follows the format of TaskMonitor.failed: the exception's simple class
        // name, a colon and a space, then its message.
        waitUntil("the failed row", () -> (rows.getItems().get(0).getStatus().get() + " " + rows.getItems().get(0).getDetailedStatus().get())
                .equals("Failed IllegalStateException: broken"));
        Thread thread = worker.get(10, TimeUnit.SECONDS);
        // Shows that no pool thread is left running once its only task has failed.
        waitUntil("the pool's thread to end", () -> !thread.isAlive());
        // Hides the monitor again so it does not linger into other tests.
        onFx(() -> rows.getScene().getWindow().hide());
    }
}
