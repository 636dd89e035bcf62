package com.mideren.curation.taskmonitor.model;

/**
 * Work that TaskService runs on a pool thread, reporting through its monitor's row.
 */
public interface BackgroundTask {

    String getName();

    void perform(TaskMonitor monitor);
}
