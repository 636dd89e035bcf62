/*
 * Turns a keyword research result into a scrollable accordion with one titled pane per origin
 * keyword, each holding a list of its suggestions, plus a row of letter links below it. Each
 * suggestion row shows the keyword in a read-only text field, followed by one label pair for each
 * additional detail. Clicking a letter link expands that origin's pane and scrolls the outer pane
 * toward it. The first pane starts expanded.
 */
package com.mideren.curation.keywordresearch.gui;

import com.mideren.curation.keywordresearch.model.KeywordResearchResult;
import com.mideren.curation.keywordresearch.model.KeywordSuggestion;

import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.springframework.stereotype.Service;

@Service
public class KeywordResearchResultGuiBuilder {

    /**
     * One factory instance serves every list; this works because it keeps no state and makes a new
     * cell on each call.
     */
    private final KeywordSuggestionListCellFactory cellFactory = new KeywordSuggestionListCellFactory();

    public Node buildResultGui(KeywordResearchResult result) {
        VBox resultsContainer = new VBox();


        ScrollPane scrollPane = new ScrollPane();
        // Only the outer pane scrolls vertically, and its horizontal bar never shows.
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        Accordion accordion = new Accordion();

        final FlowPane lettersPane = new FlowPane();
        for (Map.Entry<String, List<KeywordSuggestion>> entry : result.getResults().entrySet()) {

            ListView<KeywordSuggestion> list = new ListView<>();
            ObservableList<KeywordSuggestion> items = FXCollections.observableArrayList(entry.getValue());
            list.setItems(items);
            list.setFixedCellSize(25);
            // Rows are fixed at 25 pixels and the preferred height is the row count times 25, so
            // each list is tall enough for all its items; for example, 8 suggestions give 200
            // pixels. Scrolling therefore happens in the outer pane.
            list.setPrefHeight(items.size() * 25);
            list.setCellFactory(cellFactory);

            final TitledPane originKeywordPane = new TitledPane(entry.getKey(), list);
            accordion.getPanes().add(originKeywordPane);
            accordion.setPrefWidth(3000);
            // The link text is the short-cut letter that the result maps to this origin keyword.
            final Hyperlink letterHyperlink = new Hyperlink(result.getShortCutLetters().get(entry.getKey()));
            lettersPane.getChildren().add(letterHyperlink);
            // Each handler captures its own pane, so a link always opens the origin it was made
            // for.
            letterHyperlink.setOnAction(event -> {
                accordion.setExpandedPane(originKeywordPane);
                ensureVisible(scrollPane, originKeywordPane);
            });
        }

        // The check is needed because an empty result has no panes to expand.
        if (!accordion.getPanes().isEmpty()) {
            accordion.setExpandedPane(accordion.getPanes().get(0));
        }

        scrollPane.setContent(accordion);

        resultsContainer.getChildren().add(scrollPane);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        resultsContainer.getChildren().add(lettersPane);

        return resultsContainer;
    }

    private static class KeywordSuggestionListCellFactory implements Callback<ListView<KeywordSuggestion>, ListCell<KeywordSuggestion>> {
        @Override
        public ListCell<KeywordSuggestion> call(ListView<KeywordSuggestion> param) {
            return new KeywordSuggestionListCell();
        }
    }

    private static class KeywordSuggestionListCell extends ListCell<KeywordSuggestion> {
        public KeywordSuggestionListCell() {

        }

        @Override
        protected void updateItem(KeywordSuggestion item, boolean empty) {
            super.updateItem(item, empty);

            if (item == null) {
                return;
            }

            final HBox hbox = new HBox(20);

            // A read-only text field, unlike a label, lets the keyword be selected and copied.
            final TextField txf = new TextField(item.getKeyword());
            txf.setMinWidth(250);
            txf.setStyle("-fx-font-weight: bold");
            txf.setEditable(false);
            txf.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // A single primary click selects the whole keyword.
                    if (event.getClickCount() == 1 &&
                            event.getButton().equals(MouseButton.PRIMARY)) {
                        txf.selectAll();
                    }
                }
            });

            hbox.getChildren().add(txf);

            // Each detail adds one bold name label and one value label, in the map's iteration
            // order. Writing "" + value turns a null value into the text null.
            for (Map.Entry<String, Object> detail : item.getAdditionalDetails().entrySet()) {
                Label detailLabel = new Label(detail.getKey() + ": ");
                detailLabel.setStyle("-fx-font-weight: bold");
                Label detailLabelValue = new Label("" + detail.getValue());
                detailLabelValue.setMinWidth(40);


                detailLabelValue.setContentDisplay(ContentDisplay.LEFT);
                detailLabelValue.setAlignment(Pos.BASELINE_LEFT);
                hbox.getChildren().add(detailLabel);
                hbox.getChildren().add(detailLabelValue);

                detailLabel.setMinWidth(40);

            }
            setText(null);
            setGraphic(hbox);

        }
    }


    /**
     * Sets the scroll position to the node's top divided by the content height, relying on the
     * ScrollPane default vvalue range of 0 to 1; for example, a pane at y 300 in content 1200 high
     * gives 0.25. Focus then moves to the node.
     */
    private static void ensureVisible(ScrollPane pane, Node node) {
        double height = pane.getContent().getBoundsInLocal().getHeight();
        double y = node.getBoundsInParent().getMinY();

        pane.setVvalue(y / height);
        node.requestFocus();

    }

}
