/*
 * Runs the program under test inside the test JVM, with the stub server as a separate java
 * process, and gives tests helpers that read and change the UI on the FX application thread.
 * Helpers that touch nodes go through onFx, which queues the work with Platform.runLater and waits
 * for its result. waitUntil repeats such a check every 100 ms for up to 30 seconds. Nodes are
 * found by walking the scene graph by window title, tab text, CSS selector, list cell text or
 * button text, and the add helpers replay the Settings dialogs step by step.
 */
package com.mideren.curation;

import com.mideren.curation.settings.model.RssChannel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the stand-in from stubs/ and the program once for all tests, the way a user does, and
 * drives the program's windows.
 */
class ProgramDriver {
    /**
     * Collects every line the stub server prints, across restarts; StringBuffer because reader
     * threads append while tests read. Tests remember a length and read only what was appended
     * after it.
     */
    static final StringBuffer stubLog = new StringBuffer();
    /**
     * Created on the FX thread once the main window shows; a non-null value means the program is
     * already running.
     */
    private static Robot robot;
    /**
     * The current stub process, replaced by each startStub and ended by stopStub.
     */
    private static Process stub;

    static synchronized void start() throws Exception {
        if (robot != null) {
            return;
        }
        startStub();
        new Thread(() -> Application.launch(CurationApp.class)).start();
        waitUntil("the main window", () -> window("Curation") != null);
        // JavaFX requires a Robot to be created on the FX thread.
        robot = onFx(Robot::new);
    }

    static void startStub() throws Exception {
        int logLength = stubLog.length();
        // Runs the stub's source file with the same java executable as the test JVM, falling back
        // to java on the PATH; standard error is merged so both streams reach the log.
        Process started = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "stubs/StubServer.java")
                .redirectErrorStream(true).start();
        stub = started;
        // The hook ends the process if the JVM exits without stopStub.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        Thread logReader = new Thread(() -> new BufferedReader(new InputStreamReader(started.getInputStream()))
                .lines().forEach(line -> stubLog.append(line).append('\n')));
        // Daemon, so it cannot keep the JVM alive; it ends when the process's output closes.
        logReader.setDaemon(true);
        logReader.start();
        // Only a listening line printed after logLength counts, so a line left by an earlier start
        // is ignored; poll is used directly because this check does not touch the FX thread.
        poll("the stand-in to listen (is port 443 free?)", () -> stubLog.indexOf("listening", logLength) >= 0);
    }

    /**
     * Stops the stand-in, so that the program's servers are out of reach until startStub.
     */
    static void stopStub() throws Exception {
        stub.destroy();
        // Waiting for the exit means the process and its socket are gone before the caller
        // continues.
        stub.waitFor();
    }

    /**
     * Runs the action on the FX application thread and blocks the caller for up to 20 seconds. An
     * exception from the action surfaces as ExecutionException and an overrun as TimeoutException;
     * calling this from the FX thread itself would block until the timeout.
     */
    static <T> T onFx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * The Runnable form returns null from a Callable so that the overload above does the work.
     */
    static void onFx(Runnable action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Evaluates the condition on the FX thread on each attempt, so the condition may read nodes
     * freely.
     */
    static void waitUntil(String what, Supplier<Boolean> condition) throws Exception {
        poll(what, () -> onFx(condition::get));
    }

    /**
     * Checks every 100 ms until 30 seconds have passed. Any exception other than
     * IllegalStateException ends the wait at once, and a check that never succeeds gives an
     * AssertionError naming what was awaited.
     */
    private static void poll(String what, Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.call()) {
                    return;
                }
            } catch (IllegalStateException toolkitNotStarted) {
                // the FX toolkit is still starting
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * Only a showing Stage counts, so a hidden window with the same title is skipped; returns null
     * when none shows. Must run on the FX thread.
     */
    static Stage window(String title) {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .findFirst().orElse(null);
    }

    static Stage awaitWindow(String title) throws Exception {
        waitUntil("window " + title, () -> window(title) != null);
        return onFx(() -> window(title));
    }

    /**
     * With no window of that title, the NullPointerException thrown inside onFx surfaces as
     * ExecutionException; the unchecked cast lets callers assign the node to the type they expect.
     */
    static <T extends Node> T lookup(String title, String selector) throws Exception {
        @SuppressWarnings("unchecked")
        T node = (T) onFx(() -> window(title).getScene().lookup(selector));
        return node;
    }

    /**
     * Looks the node up in the view of the main window's tab.
     */
    static <T extends Node> T inView(String tabText, String selector) throws Exception {
        // The main window's scene root is the TabPane; orElseThrow fails when no tab has the text,
        // and the lookup searches that tab's content whether or not the tab is selected.
        @SuppressWarnings("unchecked")
        T node = (T) onFx(() -> ((TabPane) window("Curation").getScene().getRoot()).getTabs().stream()
                .filter(tab -> tab.getText().equals(tabText)).findFirst().orElseThrow().getContent().lookup(selector));
        return node;
    }

    static void openTab(String text) throws Exception {
        onFx(() -> {
            TabPane views = (TabPane) window("Curation").getScene().getRoot();
            // A text that matches no tab selects nothing, so the mistake shows up only at a later
            // lookup.
            views.getTabs().stream().filter(tab -> tab.getText().equals(text)).forEach(views.getSelectionModel()::select);
        });
    }

    /**
     * Pre-order: the node itself first, then each child's subtree in child order, through
     * getChildrenUnmodifiable.
     */
    static Stream<Node> descendants(Node node) {
        Stream<Node> children = node instanceof Parent
                ? ((Parent) node).getChildrenUnmodifiable().stream().flatMap(ProgramDriver::descendants) : Stream.empty();
        return Stream.concat(Stream.of(node), children);
    }

    /**
     * The texts of the labels, links, buttons and texts under the node.
     */
    static List<String> texts(Node node) {
        // Nodes that are neither Labeled nor Text map to null and are dropped, as is a Labeled
        // whose text is null.
        return descendants(node).map(n -> n instanceof Labeled ? ((Labeled) n).getText() : n instanceof Text ? ((Text) n).getText() : null)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Returns the first match in pre-order, or fails the test with an AssertionError naming the
     * text; must run on the FX thread.
     */
    static <T extends ButtonBase> T button(Node root, String text) {
        @SuppressWarnings("unchecked")
        T button = (T) descendants(root).filter(node -> node instanceof ButtonBase && text.equals(((ButtonBase) node).getText()))
                .findFirst().orElseThrow(() -> new AssertionError("No button " + text));
        return button;
    }

    /**
     * The list cell under the node that shows the text, once there is one.
     */
    static Node cell(Node root, String text) throws Exception {
        // Matches a node with style class list-cell whose subtree shows the text exactly as one
        // label or text; since cells exist only for rows being shown, callers scroll first.
        Supplier<Node> cell = () -> descendants(root).filter(node -> node.getStyleClass().contains("list-cell"))
                .filter(node -> texts(node).contains(text)).findFirst().orElse(null);
        waitUntil("a row showing " + text, () -> cell.get() != null);
        return onFx(cell::get);
    }

    /**
     * The channel's row in the view's channel list, its category expanded.
     */
    static Node channelRow(String tabText, String url) throws Exception {
        Node channels = inView(tabText, "#rssChannelsPane");
        // On every poll, expands the category whose list holds the URL and then checks that the
        // expanded pane shows it, so the wait also covers a channel that is still being added.
        waitUntil("the channel's category", () -> {
            Accordion accordion = (Accordion) ((ScrollPane) channels.lookup(".scroll-pane")).getContent();
            accordion.getPanes().stream()
                    .filter(pane -> ((ListView<?>) pane.getContent()).getItems().stream().anyMatch(channel -> ((RssChannel) channel).getUrl().equals(url)))
                    .forEach(accordion::setExpandedPane);
            return accordion.getExpandedPane() != null && texts(accordion.getExpandedPane()).contains(url);
        });
        return cell(channels, url);
    }

    static void fire(String title, String buttonText) throws Exception {
        // Searches the titled window's whole scene, so with two buttons of that text the first in
        // pre-order is fired.
        onFx(() -> button(window(title).getScene().getRoot(), buttonText).fire());
    }

    static void click(Node node) throws Exception {
        onFx(() -> {
            // Screen coordinates are needed because the Robot moves the real pointer.
            Bounds bounds = node.localToScreen(node.getBoundsInLocal());
            // near the left edge, since a list's row may reach beyond its visible part
            robot.mouseMove(bounds.getMinX() + Math.min(bounds.getWidth() / 2, 10), bounds.getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
        });
    }

    /**
     * Fills the prompter's fields by key and presses its button.
     */
    static void prompt(String title, Map<String, String> values, String buttonText) throws Exception {
        // Keys are node ids in the prompter's scene, looked up as #key; fields whose key is not
        // given keep their current text.
        Stage prompter = awaitWindow(title);
        onFx(() -> {
            values.forEach((key, value) -> ((TextField) prompter.getScene().lookup("#" + key)).setText(value));
            button(prompter.getScene().getRoot(), buttonText).fire();
        });
    }

    /**
     * Waits for a warning or notification, closes it and returns its text.
     */
    static String dismissAlert() throws Exception {
        // Any showing window whose root is a DialogPane counts, whatever its title; with two
        // showing, the first in Window.getWindows order is taken.
        Supplier<Stage> alert = () -> (Stage) Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .findFirst().orElse(null);
        waitUntil("an alert", () -> alert.get() != null);
        return onFx(() -> {
            Stage stage = alert.get();
            stage.close();
            return ((DialogPane) stage.getScene().getRoot()).getContentText();
        });
    }

    /**
     * Adds a LinkedIn account through the configurer's three steps, reading the code from the
     * approval page whose URL the stand-in logs; a given wrongCode is entered instead.
     */
    static void addLinkedinAccount(String user, String wrongCode) throws Exception {
        openTab("Settings");
        // Remembered so that only the approval page URL logged for this account is matched below.
        int logLength = stubLog.length();
        fire("Curation", "Add LinkedIn account");
        prompt("LinkedIn account setup step 1",
                Map.of("consumerApiKey", "key", "consumerApiSecret", "secret", "user", user), "Next step");
        awaitWindow("LinkedIn account setup step 2");
        // The URL is the text after Approval page: up to the next whitespace.
        Pattern approvalPage = Pattern.compile("Approval page: (\\S+)");
        waitUntil("the approval page in the stand-in's log", () -> approvalPage.matcher(stubLog.substring(logLength)).find());
        Matcher url = approvalPage.matcher(stubLog.substring(logLength));
        url.find();
        String page;
        // The test fetches the approval page itself and takes the code from the element whose id
        // is code, as one or more word characters.
        try (InputStream in = new URL(url.group(1)).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher code = Pattern.compile("id=\"code\">(\\w+)<").matcher(page);
        code.find();
        // With wrongCode set, that text is entered instead of the real code; SettingsTest expects
        // such a code to be refused.
        prompt("LinkedIn account setup step 2", Map.of("code", wrongCode == null ? code.group(1) : wrongCode), "Next step");
    }

    static void addTumblrAccount(String blogName) throws Exception {
        openTab("Settings");
        fire("Curation", "Add Tumblr account");
        // Fixed values for every key; SettingsTest later expects the edit dialog to show
        // accessToken as token.
        prompt("Add Tumblr account", Map.of("blogName", blogName, "consumerApiKey", "key", "consumerApiSecret", "secret",
                "accessToken", "token", "accessTokenSecret", "tokenSecret"), "Save");
    }

    static void addRssChannel(String url, String category) throws Exception {
        openTab("Settings");
        fire("Curation", "Add RSS channel");
        // The category names the accordion group that the channel is listed under in the channel
        // panes.
        prompt("Add RSS channel", Map.of("url", url, "category", category), "Add");
    }
}
