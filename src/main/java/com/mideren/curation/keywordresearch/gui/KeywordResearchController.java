/*
 * Drives the keyword research screen: a tab picks a suggestion fetcher, two combo boxes pick
 * country and language, and a text field holds the query. At startup and on each tab change, the
 * combo boxes are filled with the selected fetcher's display names. A search maps the chosen names
 * back to codes and asks KeywordResearchService for suggestions, passing this controller as the
 * listener. Results or an error then arrive through processResult or processError, which swap the
 * progress pane for the results pane on the FX thread. A non-empty result enables the export
 * button, which writes that result to a CSV file.
 */
package com.mideren.curation.keywordresearch.gui;

import com.mideren.curation.keywordresearch.model.KeywordResearchResult;
import com.mideren.curation.keywordresearch.model.KeywordSuggestion;
import com.mideren.curation.keywordresearch.service.KeywordResearchService;
import com.mideren.curation.keywordresearch.service.util.KeywordResearchResultListener;
import com.mideren.curation.keywordresearch.service.util.KeywordSuggestionFetcher;
import com.mideren.curation.main.gui.DialogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class KeywordResearchController implements KeywordResearchResultListener {

    public static String kf1 = "NzMwZTUyMTZmNDkyZGVlMGRlYz";

    @FXML
    private TabPane fetchersPane;

    @FXML
    private TextField queryTextField;

    @FXML
    private ComboBox<String> countryChoiceBox;

    @FXML
    private ComboBox<String> languageChoiceBox;

    @FXML
    private StackPane resultsPane;

    @FXML
    private StackPane progressPane;

    @FXML
    private Button exportButton;

    @Autowired
    KeywordResearchResultGuiBuilder keywordResearchResultGuiBuilder;

    @Autowired
    KeywordResearchService keywordResearchService;

    /**
     * Runs once the Spring fields are injected; it fills the combo boxes for the tab selected at
     * start and lets Enter in the query field start a search.
     */
    @PostConstruct
    public void init() {
        fetcherTabChanged();

        queryTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    // The search is queued with Platform.runLater instead of running inside the
                    // key handler.
                    Platform.runLater(() -> searchAction());
                }
            }
        });
    }


    public void searchAction() {
        final String query = queryTextField.getText().trim();

        // The query is trimmed first, so input made only of spaces counts as empty and produces a
        // warning without sending a request.
        if (query.length() < 1) {
            DialogUtils.showWarning("Please specify query string");
            return;
        }

        // The reset is queued on the FX thread: the progress pane is shown, old results are
        // removed, and export stays disabled until a new non-empty result arrives.
        Platform.runLater(() -> {
            progressPane.setVisible(true);
            resultsPane.setVisible(false);
            resultsPane.getChildren().clear();
            exportButton.setDisable(true);
        });

        String selectedCountryValue = countryChoiceBox.getSelectionModel().getSelectedItem();
        String selectedLanguageValue = languageChoiceBox.getSelectionModel().getSelectedItem();

        // The node id of each fetcher tab is used as the fetcher code passed to the service.
        String fetcherCode = fetchersPane.getSelectionModel().getSelectedItem().getId();
        KeywordSuggestionFetcher fetcher = keywordResearchService.getFetcherForCode(fetcherCode);

        String countryCode = null;
        String languageCode = null;

        // The combo boxes hold display names, so the code is found by scanning the map for an
        // equal value. If several entries share a name, the last one seen wins. With no selection
        // or no match, the code stays null.
        for (Map.Entry<String, String> entry : fetcher.getAvailableCountries().entrySet()) {
            if (entry.getValue().equals(selectedCountryValue)) {
                countryCode = entry.getKey();
            }
        }

        for (Map.Entry<String, String> entry : fetcher.getAvailableLanguages().entrySet()) {
            if (entry.getValue().equals(selectedLanguageValue)) {
                languageCode = entry.getKey();
            }
        }


        // This controller is passed as the listener, so the outcome comes back through
        // processResult or processError.
        keywordResearchService.queryForSuggestions(query, countryCode, languageCode, fetcherCode, this);
    }

    public void fetcherTabChanged() {
        // Returns early while the service has not yet been injected.
        if (keywordResearchService == null) {
            return;
        }

        String fetcherCode = fetchersPane.getSelectionModel().getSelectedItem().getId();
        KeywordSuggestionFetcher fetcher = keywordResearchService.getFetcherForCode(fetcherCode);

        Platform.runLater(() -> {
            // Each combo box lists the map's values in the map's iteration order and selects the
            // first one, so after a tab change a search uses that fetcher's first country and
            // language unless the user picks others.
            ObservableList<String> items = FXCollections.observableArrayList(fetcher.getAvailableCountries().values());
            countryChoiceBox.setItems(items);
            countryChoiceBox.getSelectionModel().select(0);


            ObservableList<String> languageItems = FXCollections.observableArrayList(
                    fetcher.getAvailableLanguages().values());
            languageChoiceBox.setItems(languageItems);
            languageChoiceBox.getSelectionModel().select(0);
        });

    }

    @Override
    public void processResult(KeywordResearchResult keywordResearchResult) {
        // The result node is built before runLater, on whichever thread called processResult; only
        // attaching it to the scene is queued on the FX thread.
        Node resultsGui = keywordResearchResultGuiBuilder.buildResultGui(keywordResearchResult);

        Platform.runLater(() -> {
            if (!keywordResearchResult.getResults().isEmpty()) {
                exportButton.setDisable(false);
                // The handler is replaced on every non-empty result, so export writes the latest
                // one. After an empty result the button stays disabled, as searchAction left it.
                exportButton.setOnAction(event -> doExport(keywordResearchResult, event));
            }
            resultsPane.getChildren().add(resultsGui);
            resultsPane.setVisible(true);
            progressPane.setVisible(false);
        });
    }

    @Override
    public void processError(Exception ex) {
        // On error the progress panel is hidden, an empty results pane is shown and the failure is
        // reported in a warning. Export stays disabled from searchAction.
        Platform.runLater(() -> {
            progressPane.setVisible(false);
            resultsPane.setVisible(true);
            resultsPane.getChildren().clear();
        });
        // The warning is called directly, not through Platform.runLater, so it runs on the thread
        // that reported the error.
        DialogUtils.showWarning("Cannot fetch keyword suggestions: " + ex.getMessage());
    }

    public void doExport(KeywordResearchResult researchResult, ActionEvent event) {
        // The event target is the clicked node, and its window becomes the parent of the save
        // dialog.
        Window parentWindow = ((Node) event.getTarget()).getScene().getWindow();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export keyword research results");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV File", "*.csv"));
        File file = fileChooser.showSaveDialog(parentWindow);

        // A null file means the dialog was cancelled, so nothing is written.
        if (file != null) {
            try (Writer writer = new BufferedWriter(new FileWriter(file))) {
                writer.write("Keyword,Volume,CPC,Competition\r\n");

                for (Map.Entry<String, List<KeywordSuggestion>> entry : researchResult.getResults().entrySet()) {


                    for (KeywordSuggestion suggestion : entry.getValue()) {
                        // Keywords are quoted and any inner quotes are doubled, so say "big" deal
                        // is written as "say ""big"" deal". The three numbers are looked up in the
                        // detail map by name and joined as text, so a missing key prints null. All
                        // origin groups go into one table, and the origin keyword is not written.
                        writer.write("\"" + suggestion.getKeyword().replace("\"", "\"\"") + "\"," +
                                suggestion.getAdditionalDetails().get("Volume") + "," +
                                suggestion.getAdditionalDetails().get("CPC") + "," +
                                suggestion.getAdditionalDetails().get("Competition") + "\r\n");
                    }
                }
                DialogUtils.showNotificationDialog("Keywords have been exported successfully");
            } catch (IOException ex) {
                DialogUtils.showWarning("Cannot export to file: " + ex.getMessage());
            }
        }
    }
}
