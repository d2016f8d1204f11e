/*
 * Loads the main-tabs layout from the com.sytavex resource folder into root1 when the view starts.
 */
package com.sytavex.controllers;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

public class MainTabsController {
    public AnchorPane root;

    public AnchorPane root1;

    public void initialize() throws IOException {
        initUi("main-tabs");
    }

    private void initUi(String location) throws IOException {
        // Clearing first means the loaded layout becomes root1's only child.
        root1.getChildren().clear();
        root1.getChildren().add(FXMLLoader.load(getClass().getResource("/com.sytavex/" + location + ".fxml")));
    }
}
