package com.mideren.curation;

/**
 * Starts CurationApp from the class path, where the java launcher refuses a main class that
 * extends Application.
 */
public class Launcher {
    public static void main(String[] args) {
        CurationApp.main(args);
    }
}
