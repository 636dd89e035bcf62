/*
 * Builds the account list view for the settings screen: one row per account, each with a bold type
 * name, a parenthesised summary and delete and edit links. buildGui copies the accounts into a
 * ListView and installs a cell factory that carries the three callbacks. Each cell asks
 * typeResolver for the account's type from its type code, then uses that type for the name and the
 * description text. The links pass the row's account back to the caller's consumers, so the caller
 * decides how to remove or edit it and whether to rebuild the list.
 */
package com.mideren.curation.settings.gui;

import com.mideren.curation.common.fx.NullMultipleSelectionModel;
import com.mideren.curation.settings.model.Account;
import com.mideren.curation.settings.model.AccountType;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.springframework.stereotype.Service;

@Service
public class AccountListGuiBuilder {

    public Node buildGui(List<Account> accounts,
                          Consumer<Account> removeConsumer,
                          Consumer<Account> editConsumer,
                          Function<String, AccountType> typeResolver
    ) {
        ListView<Account> list = new ListView<Account>();
        list.setSelectionModel(new NullMultipleSelectionModel<>());
        AccountCellFactory accountCellFactory = new AccountCellFactory(
                removeConsumer,
                editConsumer,
                typeResolver
        );
        // The accounts are copied into a new observable list, so later changes to the caller's
        // list do not show up in this view.
        ObservableList<Account> items = FXCollections.observableArrayList(accounts.stream().toArray(Account[]::new));
        list.setItems(items);
        list.setCellFactory(accountCellFactory);
        // Every row is 46 pixels high, whatever its content; the two-line layout built in
        // updateItem has to fit into that.
        list.setFixedCellSize(46);
        return list;
    }

    /**
     * One factory serves the whole list, and each cell it creates gets the same three callbacks.
     */
    private static class AccountCellFactory implements Callback<ListView<Account>, ListCell<Account>> {

        private final Consumer<Account> removeConsumer;
        private final Consumer<Account> editConsumer;
        private final Function<String, AccountType> typeResolver;

        public AccountCellFactory(Consumer<Account> removeConsumer, Consumer<Account> editConsumer, Function<String, AccountType> typeResolver) {
            this.removeConsumer = removeConsumer;
            this.editConsumer = editConsumer;
            this.typeResolver = typeResolver;
        }

        @Override
        public ListCell<Account> call(ListView<Account> param) {
            return new AccountListCell(
                    removeConsumer,
                    editConsumer,
                    typeResolver
            );
        }
    }

    private static class AccountListCell extends ListCell<Account> {

        private final Consumer<Account> removeConsumer;
        private final Consumer<Account> editConsumer;
        private final Function<String, AccountType> typeResolver;

        public AccountListCell(Consumer<Account> removeConsumer, Consumer<Account> editConsumer, Function<String, AccountType> typeResolver) {
            this.removeConsumer = removeConsumer;
            this.editConsumer = editConsumer;
            this.typeResolver = typeResolver;
        }

        @Override
        protected void updateItem(Account item, boolean empty) {
            super.updateItem(item, empty);
            // A null item marks an empty or cleared cell, and no graphic is built for it.
            if (item == null) return;
            // typeResolver must return a type for every code in the list, because its result is
            // dereferenced straight away for the name and describer.
            AccountType accountType = typeResolver.apply(item.getAccountTypeCode());
            VBox vbox = new VBox(0);
            HBox hbox1 = new HBox(10);
            HBox hbox2 = new HBox(10);
            Label nameLabel = new Label(accountType.getName());
            nameLabel.setStyle("-fx-font-weight: bold");
            hbox1.getChildren().add(nameLabel);
            // The type's describer turns the account into summary text, which is wrapped in
            // parentheses; a result of abc shows as (abc).
            Label descriptionLabel = new Label("(" + accountType.getDescriber().apply(item) + ")");
            hbox1.getChildren().add(descriptionLabel);

            final Hyperlink deleteHyperLink = new Hyperlink("delete");
            hbox2.getChildren().add(deleteHyperLink);
            // The handler captures this update's item, so each updateItem call rebinds the link to
            // whatever account the cell now shows.
            deleteHyperLink.setOnAction((event) -> removeConsumer.accept(item));


            final Hyperlink editHyperLink = new Hyperlink("edit");
            hbox2.getChildren().add(editHyperLink);
            editHyperLink.setOnAction((event) -> editConsumer.accept(item));

            vbox.getChildren().add(hbox1);
            vbox.getChildren().add(hbox2);
            setText(null);
            setGraphic(vbox);
        }
    }
}
