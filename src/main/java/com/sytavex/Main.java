/*
 * Runs the startup steps in main in a fixed order, each finishing before the next begins, then
 * hands control to JavaFX. JavaFX's launch creates the application instance and calls start on its
 * own thread, where the window is built from main.fxml.
 */
package com.sytavex;

import com.sytavex.connections.AuthSocket;
import com.sytavex.databases.H2JDBC;
import com.sytavex.utils.Config;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Starts the program: the database, the settings, the sync service, the auth socket, then the main window
public class Main extends Application {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        H2JDBC.getInstance().setupDatabase();
        Config.loadConfig();
        // The text returned by startService is logged, not checked, so startup continues whatever
        // it says.
        logger.info(Service.getInstance().startService());
        AuthSocket.getInstance().start();
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("/com.sytavex/main.fxml"));
        stage.setTitle("Workhub AD Sync");
        stage.setScene(new Scene(root));
        // Closing the window ends the whole JVM, stopping everything started in main as well.
        stage.setOnCloseRequest(e -> System.exit(0));
        stage.show();
    }
}
