/*
 * Opens the program's alert and input dialogs. The two alert methods post to the FX thread with
 * runLater and return at once. displayPrompter builds a modal window of labelled fields and hands
 * the entered values to a consumer when its button is pressed.
 */
package com.mideren.curation.main.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The program's dialogs. They may be asked for from any thread and open on the FX thread.
 */
public class DialogUtils {

    /**
     * show, unlike showAndWait, does not block, so several warnings can stand open together.
     */
    public static void showWarning(String text) {
        Platform.runLater(() -> new Alert(Alert.AlertType.WARNING, text).show());
    }

    public static void showNotificationDialog(String text) {
        Platform.runLater(() -> new Alert(Alert.AlertType.INFORMATION, text).show());
    }

    /**
     * Shows one labelled field per key, in the map's order, filled from initialValues. The button
     * closes the dialog and hands the entered values, by key, to enteredValuesConsumer.
     */
    public static void displayPrompter(Map<String, String> labelsForKeys, Map<String, String> initialValues,
                                       String title, String text, String buttonText,
                                       Consumer<Map<String, String>> enteredValuesConsumer) {
        GridPane fieldsPane = new GridPane();
        fieldsPane.setHgap(10);
        fieldsPane.setVgap(10);
        // Insertion order matches labelsForKeys, so the consumer sees values in the same order as
        // the rows.
        Map<String, TextField> fieldsForKeys = new LinkedHashMap<>();
        for (Map.Entry<String, String> labelForKey : labelsForKeys.entrySet()) {
            // A key with no initial value starts as an empty field.
            TextField field = new TextField(initialValues.getOrDefault(labelForKey.getKey(), ""));
            field.setId(labelForKey.getKey());
            field.setPrefColumnCount(30);
            // The size before put is the row index, so rows are 0, 1, 2 in the map's order.
            fieldsPane.addRow(fieldsForKeys.size(), new Label(labelForKey.getValue()), field);
            fieldsForKeys.put(labelForKey.getKey(), field);
        }

        Stage stage = new Stage();
        Button button = new Button(buttonText);
        // Closing the window any other way never calls the consumer, so nothing is saved.
        button.setOnAction(event -> {
            Map<String, String> enteredValues = new LinkedHashMap<>();
            fieldsForKeys.forEach((key, field) -> enteredValues.put(key, field.getText()));
            stage.close();
            enteredValuesConsumer.accept(enteredValues);
        });

        VBox root = new VBox(15, new Label(text), fieldsPane, button);
        root.setPadding(new Insets(15));
        stage.setTitle(title);
        // While open, the dialog blocks input to the program's other windows, but show returns at
        // once, so the caller continues before any value is entered.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setScene(new Scene(root));
        stage.show();
    }
}
