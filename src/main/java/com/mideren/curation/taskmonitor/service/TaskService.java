/*
 * Opens a progress window and runs a list of background tasks in parallel, with one table row per
 * task. runTasksWithMonitor loads the window from taskMonitor.fxml, wires the close button and
 * shows the stage. executeTasks then rebuilds the table's three columns, adds a TaskMonitor row
 * for each task and submits each task to a pool of three threads. Each task reports through its
 * TaskMonitor, whose status and detailed status values feed the Status and Detailed status
 * columns.
 */
package com.mideren.curation.taskmonitor.service;

import com.mideren.curation.taskmonitor.gui.TaskMonitorController;
import com.mideren.curation.taskmonitor.model.BackgroundTask;
import com.mideren.curation.taskmonitor.model.TaskMonitor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.springframework.stereotype.Service;

@Service
public class TaskService {

    public void runTasksWithMonitor(List<? extends BackgroundTask> backgroundTasks) {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource("taskMonitor.fxml"));

        try {
            AnchorPane taskMonitorMainPane = fxmlLoader.load();
            TaskMonitorController taskMonitorController = fxmlLoader.getController();
            Stage stage = new Stage();
            stage.setTitle("Progress monitor");
            stage.setScene(new Scene(taskMonitorMainPane, 500, 600));
            // Closing the window only closes the stage; tasks already submitted keep running.
            taskMonitorController.getCloseButton().setOnAction(event -> stage.close());

            stage.show();

            executeTasks(backgroundTasks, taskMonitorController);
        }  catch (Exception ex) {
            throw new RuntimeException("Cannot load dialog for task monitor", ex);
        }
    }

    private void prepareTasksTable(TaskMonitorController taskMonitorController) {
        // The columns are cleared first, so columns defined in the FXML are replaced rather than
        // added to.
        taskMonitorController.getTaskTableView().getColumns().clear();

        TableColumn<TaskMonitor, String> nameColumn = new TableColumn<>("Name");

        TableColumn<TaskMonitor, String> statusColumn = new TableColumn<>("Status");
        TableColumn<TaskMonitor, String> detailedStatusColumn = new TableColumn<>("Detailed status");

        nameColumn.setPrefWidth(200);
        statusColumn.setPrefWidth(100);
        statusColumn.setMinWidth(100);
        detailedStatusColumn.setPrefWidth(170);
        detailedStatusColumn.setMinWidth(170);
        nameColumn.setMaxWidth(Double.MAX_VALUE);

        // Under the constrained policy the columns share the table width, and nameColumn's
        // unbounded max width lets it take the slack.
        taskMonitorController.getTaskTableView().setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        taskMonitorController.getTaskTableView().getColumns().addAll(nameColumn, statusColumn, detailedStatusColumn);

        // PropertyValueFactory looks up "name" on TaskMonitor by reflection, while the other two
        // columns take their values straight from getStatus and getDetailedStatus.
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        statusColumn.setCellValueFactory(cellData -> cellData.getValue().getStatus());
        detailedStatusColumn.setCellValueFactory(cellData -> cellData.getValue().getDetailedStatus());
    }

    private void executeTasks(List<? extends BackgroundTask> tasks, TaskMonitorController taskMonitorController) {
        prepareTasksTable(taskMonitorController);

        // at most three tasks run at the same time, the rest wait in the queue
        ExecutorService executorService = Executors.newFixedThreadPool(3);

        for(BackgroundTask task : tasks) {
            // Each row starts as "In queue" with an empty detailed status until a pool thread
            // picks the task up.
            TaskMonitor monitor = new TaskMonitor(task,"In queue", "", null);
            taskMonitorController.getTaskTableView().getItems().addAll(monitor);
            executorService.submit(() -> {
                // perform runs on a pool thread, not on the JavaFX application thread. A runtime
                // failure ends the task's row as failed.
                try {
                    task.perform(monitor);
                } catch (RuntimeException e) {
                    monitor.failed(e);
                }
            });
        }
        // the queued tasks still run, then the pool's threads end
        executorService.shutdown();
    }

}
