package com.mideren.curation;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program's start: creates the Spring context over the project's packages and opens the main
 * window with one tab per view.
 */
public class CurationApp extends Application {

    private static HostServices cachedHostServices;

    private AnnotationConfigApplicationContext context;

    public static void main(String[] args) {
        launch(args);
    }

    public static HostServices getCachedHostServices() {
        return cachedHostServices;
    }

    @Override
    public void start(Stage stage) throws Exception {
        cachedHostServices = getHostServices();
        context = new AnnotationConfigApplicationContext("com.mideren.curation");

        TabPane views = new TabPane(
                new Tab("Keyword research", loadView("keywordResearch.fxml")),
                new Tab("Settings", loadView("settings.fxml")),
                new Tab("Content builder", loadView("contentBuilder.fxml")));
        views.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        stage.setTitle("Curation");
        stage.setScene(new Scene(views, 1100, 750));
        stage.setOnHidden(event -> Platform.exit());
        stage.show();
    }

    /**
     * The FXML loader creates the controller and fills its fields, then the context autowires it
     * and runs its PostConstruct method.
     */
    private Parent loadView(String fxml) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource(fxml));
        Parent view = loader.load();
        Object controller = loader.getController();
        context.getAutowireCapableBeanFactory().autowireBean(controller);
        context.getAutowireCapableBeanFactory().initializeBean(controller, fxml);
        return view;
    }

    /**
     * Closing the main window ends the program, with its other windows and the task threads that
     * may still wait.
     */
    @Override
    public void stop() {
        context.close();
        System.exit(0);
    }
}
