/*
 * Builds a JavaFX list of external posts in which rows cannot be selected and each row is drawn by
 * a custom cell. buildGui copies the posts into an observable list, can append a marker post, and
 * installs a factory that gives every cell it creates the same URL consumer and fetch-more
 * callback. When a cell is given a post, it builds a VBox. The box holds a "Fetch more" button for
 * the marker, or two hyperlinks for a real post, and then a wrapped description. The box is also a
 * drag source that puts an HTML snippet on the dragboard.
 */
package com.mideren.curation.contentbuilder.gui;

import com.mideren.curation.CurationApp;
import com.mideren.curation.common.fx.NullMultipleSelectionModel;
import com.mideren.curation.contentbuilder.model.ExternalPost;

import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.springframework.stereotype.Service;

@Service
public class ExternalPostListGuiBuilder {

    public Node buildGui(List<ExternalPost> externalPosts, Consumer<String> clickedUrlConsumer, Runnable fetchMoreHandler, boolean createFetchMoreButton) {
        ListView<ExternalPost> list = new ListView<>();
        // The project's NullMultipleSelectionModel replaces the default, so rows show no selection
        // and clicks act only through the links and button inside each cell.
        list.setSelectionModel(new NullMultipleSelectionModel<>());

        ExternalPostCellFactory externalPostCellFactory = new ExternalPostCellFactory(clickedUrlConsumer, fetchMoreHandler);

        // The posts are copied into a new observable list, so adding the marker below leaves the
        // caller's list unchanged.
        ObservableList<ExternalPost> items = FXCollections.observableArrayList(externalPosts.toArray(new ExternalPost[]{}));
        if (createFetchMoreButton) {
            // marker item rendered as a "Fetch more" button
            items.add(new ExternalPost("fetchmore", "FETCH MORE", ""));
        }
        list.setItems(items);
        // A new factory is made on each call, so each built list carries its own consumer and
        // fetch-more callback.
        list.setCellFactory(externalPostCellFactory);

        return list;
    }

    /**
     * Makes one cell per call from the ListView and passes on the two callbacks captured in
     * buildGui.
     */
    private static class ExternalPostCellFactory implements Callback<ListView<ExternalPost>, ListCell<ExternalPost>> {

        private final Consumer<String> clickedUrlConsumer;
        private final Runnable fetchMoreHandler;

        public ExternalPostCellFactory(Consumer<String> clickedUrlConsumer, Runnable fetchMoreHandler) {
            this.clickedUrlConsumer = clickedUrlConsumer;
            this.fetchMoreHandler = fetchMoreHandler;
        }

        @Override
        public ListCell<ExternalPost> call(ListView<ExternalPost> param) {
            return new ExternalPostListCell(param, clickedUrlConsumer, fetchMoreHandler);
        }
    }

    /**
     * ListView reuses cells while scrolling, so updateItem can run many times on one cell with
     * different posts, and each call rebuilds the graphic from scratch.
     */
    private static class ExternalPostListCell extends ListCell<ExternalPost> {

        private final ListView<ExternalPost> listView;
        private final Consumer<String> clickedUrlConsumer;
        private final Runnable fetchMoreHandler;

        public ExternalPostListCell(ListView<ExternalPost> listView, Consumer<String> clickedUrlConsumer, Runnable fetchMoreHandler) {
            this.listView = listView;
            this.clickedUrlConsumer = clickedUrlConsumer;
            this.fetchMoreHandler = fetchMoreHandler;
        }

        @Override
        protected void updateItem(ExternalPost item, boolean empty) {
            super.updateItem(item, empty);

            // Empty or null rows drop their text and graphic; without this a reused cell would
            // keep showing the post it held before.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            final VBox vbox = new VBox(20);
            vbox.setSpacing(0);

            // Any item whose url equals "fetchmore" is treated as the marker added by buildGui and
            // gets the button instead of links.
            if (item.getUrl().equals("fetchmore")) {
                Button button = new Button("Fetch more");
                button.setOnAction(event -> fetchMoreHandler.run());
                vbox.getChildren().add(button);
            } else {
                final Hyperlink titleHyperlink = new Hyperlink(item.getTitle());
                titleHyperlink.setStyle("-fx-font-weight: bold");
                // Clicking the title passes the post's url to the consumer given to buildGui.
                titleHyperlink.setOnAction(event -> {
                    clickedUrlConsumer.accept(item.getUrl());
                });

                vbox.getChildren().add(titleHyperlink);

                Hyperlink openInBrowserHyperlink = new Hyperlink("open in browser");
                openInBrowserHyperlink.setMaxHeight(10);
                VBox.setVgrow(openInBrowserHyperlink, Priority.NEVER);
                // The second link opens the url in the system browser through the application's
                // cached HostServices.
                openInBrowserHyperlink.setOnAction(event ->
                        CurationApp.getCachedHostServices().showDocument(item.getUrl()));
                vbox.getChildren().add(openInBrowserHyperlink);
            }


            final Text descriptionLabel = new Text(item.getDescription());
            // The wrap width follows the list width minus 23 pixels, so the text reflows on
            // resize; a list 400 pixels wide wraps descriptions at 377.
            descriptionLabel.wrappingWidthProperty().bind(this.listView.widthProperty().subtract(23));

            vbox.getChildren().add(descriptionLabel);


            setText(null);
            setGraphic(vbox);

            // Drag handling is set on every update, and setOnDragDetected keeps a single handler,
            // so the handler for the previous post is replaced.
            setUpDragActionForItem(vbox, item.getTitle(), item.getUrl(), item.getDescription());
        }

        /**
         * Dragging a row puts an HTML snippet on the dragboard: a link with the title, then the
         * description, then the url in brackets, each escaped so that it arrives as text.
         */
        private void setUpDragActionForItem(VBox vbox, String title, String url, String description) {
            vbox.setOnDragDetected(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // TransferMode.ANY lets the drop target choose copy, move or link.
                    Dragboard db = vbox.startDragAndDrop(TransferMode.ANY);
                    ClipboardContent content = new ClipboardContent();
                    content.putHtml("<a href='" + escapeHtml(url) + "'>" + escapeHtml(title) + "</a><br>" + escapeHtml(description)
                            + "<br>(" + escapeHtml(url) + ")");
                    db.setContent(content);
                    // Consuming the event stops it from reaching parent nodes.
                    event.consume();

                }
            });
        }

        /**
         * Ampersand is replaced first so that the entities added by later replacements are not
         * escaped again; for example "a<b & c" becomes "a&lt;b &amp; c". String.valueOf turns a
         * null argument into the text "null" instead of throwing.
         */
        private static String escapeHtml(String text) {
            return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
        }
    }

}
