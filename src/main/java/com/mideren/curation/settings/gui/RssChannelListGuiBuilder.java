/*
 * Builds the RSS channel browser: channels are grouped by category, and each category gets a
 * ListView inside a TitledPane of one Accordion. The Accordion sits in a vertically scrolling
 * ScrollPane within a VBox, which is anchored to all four sides. Categories keep the order in
 * which they first appear in the input, and the channels inside each one are sorted by URL. Delete
 * links and click-to-select only appear when the matching callback is non-null, so the same
 * builder serves both a read-only picker and an editable list.
 */
package com.mideren.curation.settings.gui;

import com.mideren.curation.settings.model.RssChannel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.springframework.stereotype.Service;

@Service
public class RssChannelListGuiBuilder {

    public Node buildGui(List<RssChannel> channels,
                         Consumer<RssChannel> channelDeleter,
                         Consumer<RssChannel> selectedChannelConsumer
    ) {
        RssChannelCellFactory cellFactory = new RssChannelCellFactory(
                channelDeleter
        );
        VBox channelListContainer = new VBox();
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        Accordion accordion = new Accordion();
        Map<String, List<RssChannel>> channelsByCategories = buildChannelsByCategories(channels);
        for (Map.Entry<String, List<RssChannel>> channelsInCategory : channelsByCategories.entrySet()) {
            ListView<RssChannel> list = new ListView<>();
            ObservableList<RssChannel> items = FXCollections.observableArrayList(channelsInCategory.getValue());
            list.setItems(items);
            list.setFixedCellSize(25);
            // The preferred height is the row count times the fixed cell size, so every row shows
            // without the list scrolling on its own; 4 channels give 100 pixels. Both numbers must
            // change together.
            list.setPrefHeight(items.size() * 25);

            list.setCellFactory(cellFactory);
            // The pane title adds the channel count, for example a category News with three
            // channels shows as News (3).
            TitledPane categoryPane = new TitledPane(channelsInCategory.getKey() + " (" + channelsInCategory.getValue().size() + ")", list);
            accordion.getPanes().add(categoryPane);
            accordion.setPrefWidth(1555);
            // With no consumer, clicks on the lists do nothing.
            if (selectedChannelConsumer != null) {
                setUpChannelSelectionListener(list, selectedChannelConsumer);
            }
        }
        // An empty channel list produces no panes, so this guard keeps get(0) from throwing;
        // otherwise the first category opens expanded.
        if (accordion.getPanes().size() > 0) {
            accordion.setExpandedPane(accordion.getPanes().get(0));
        }
        scrollPane.setContent(accordion);
        channelListContainer.getChildren().add(scrollPane);
        // These anchors take effect only if the caller puts the container into an AnchorPane.
        AnchorPane.setLeftAnchor(channelListContainer, 0.0);
        AnchorPane.setRightAnchor(channelListContainer, 0.0);
        AnchorPane.setBottomAnchor(channelListContainer, 0.0);
        AnchorPane.setTopAnchor(channelListContainer, 0.0);
        // The scroll pane grows to fill the VBox, so the accordion scrolls inside the whole height
        // that is available.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        return channelListContainer;
    }

    private void setUpChannelSelectionListener(ListView<RssChannel> listView, Consumer<RssChannel> selectedChannelConsumer) {
        listView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // This runs on any click on the list, including repeat clicks on the same row, so
                // the consumer can get the same channel more than once; a click with nothing
                // selected passes nothing.
                Optional.ofNullable(listView.getSelectionModel().getSelectedItem()).ifPresent(selectedChannelConsumer);
            }
        });
    }

    private Map<String, List<RssChannel>> buildChannelsByCategories(List<RssChannel> channels) {
        // LinkedHashMap keeps categories in the order of their first channel, and that sets the
        // order of the accordion panes.
        Map<String, List<RssChannel>> result = new LinkedHashMap<>();
        for (RssChannel channel : channels) {
            List<RssChannel> channelsInCategory = result.computeIfAbsent(channel.getCategory(), c -> new ArrayList<>());
            channelsInCategory.add(channel);
        }
        // Each category is sorted by URL, so a null URL would make the comparator throw.
        result.values().forEach(l -> l.sort(Comparator.comparing(RssChannel::getUrl)));
        return result;
    }

    /**
     * One factory instance is shared by the ListViews of all categories.
     */
    private static class RssChannelCellFactory implements Callback<ListView<RssChannel>, ListCell<RssChannel>> {

        private final Consumer<RssChannel> channelDeleter;

        public RssChannelCellFactory(Consumer<RssChannel> channelDeleter) {
            this.channelDeleter = channelDeleter;
        }

        @Override
        public ListCell<RssChannel> call(ListView<RssChannel> param) {
            return new RssChannelListCell(
                    channelDeleter
            );
        }
    }

    private static class RssChannelListCell extends ListCell<RssChannel> {

        private final Consumer<RssChannel> channelDeleter;

        public RssChannelListCell(Consumer<RssChannel> channelDeleter) {
            this.channelDeleter = channelDeleter;
        }

        @Override
        protected void updateItem(RssChannel item, boolean empty) {
            super.updateItem(item, empty);
            if (item == null) return;
            HBox hbox = new HBox(20);
            Label urlLabel = new Label(item.getUrl());
            urlLabel.setStyle("-fx-font-weight: bold");
            hbox.getChildren().add(urlLabel);

            // When channelDeleter is null, the cell shows only the bold URL.
            if (channelDeleter != null) {
                final Hyperlink deleteHyperLink = new Hyperlink("delete");
                hbox.getChildren().add(deleteHyperLink);
                // The lambda captures this update's channel, so a reused cell deletes the channel
                // it currently shows.
                deleteHyperLink.setOnAction((event) -> channelDeleter.accept(item));
            }
            setText(null);
            setGraphic(hbox);
        }
    }
}
