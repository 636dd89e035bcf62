package com.mideren.curation.taskmonitor.model;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A task's row in the progress monitor. The task may update it from any thread; the row changes on
 * the FX thread.
 */
public class TaskMonitor {
    private final BackgroundTask task;
    private final StringProperty status;
    private final StringProperty detailedStatus;
    private Exception failure;

    public TaskMonitor(BackgroundTask task, String status, String detailedStatus, Exception failure) {
        this.task = task;
        this.status = new SimpleStringProperty(status);
        this.detailedStatus = new SimpleStringProperty(detailedStatus);
        this.failure = failure;
    }

    public String getName() {
        return task.getName();
    }

    public StringProperty getStatus() {
        return status;
    }

    public StringProperty getDetailedStatus() {
        return detailedStatus;
    }

    public void setStatus(String text) {
        Platform.runLater(() -> status.set(text));
    }

    public void setDetailedStatus(String text) {
        Platform.runLater(() -> detailedStatus.set(text));
    }

    /**
     * Ends the row as failed, with the failure's message in the detailed status.
     */
    public void failed(Exception failure) {
        this.failure = failure;
        setStatus("Failed");
        setDetailedStatus(failure.getClass().getSimpleName() + ": " + this.failure.getMessage());
    }
}
