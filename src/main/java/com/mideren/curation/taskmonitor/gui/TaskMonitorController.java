package com.mideren.curation.taskmonitor.gui;

import com.mideren.curation.taskmonitor.model.TaskMonitor;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;

/**
 * Controller of taskMonitor.fxml; TaskService builds the table's columns and fills its rows.
 */
public class TaskMonitorController {

    @FXML
    private TableView<TaskMonitor> taskTableView;

    @FXML
    private Button closeButton;

    public TableView<TaskMonitor> getTaskTableView() {
        return taskTableView;
    }

    public Button getCloseButton() {
        return closeButton;
    }
}
