/*
 * Gives two dialog-driven checks against LDAPClient. One looks up a user's AD attributes by email
 * and shows them as a two-column table. The other tries a login with an email and password and
 * reports the outcome. Both handlers are wired from FXML and block in showAndWait until the dialog
 * closes.
 */
package com.sytavex.controllers;

import com.sytavex.connections.LDAPClient;
import com.sytavex.domains.AdAttribute;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

public class TestController {
    @FXML
    private TextField txtEmail;
    @FXML
    private PasswordField txtPassword;
    @FXML
    private TextField txtSearchEmail;

    @FXML
    private void getADProfile() {
        // The email text is passed as typed, with no trimming or lowercasing.
        List<AdAttribute> adAttributes = new LDAPClient().getUserADAttributesByEmail(txtSearchEmail.getText());
        // Only a null result counts as no profile; an empty list would instead open the dialog
        // with an empty table.
        if (adAttributes == null) {
            // Show an information dialog
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("AD Profile");
            alert.setHeaderText(null);
            alert.setContentText("No AD profile found for " + txtSearchEmail.getText());
            alert.showAndWait();
            return;
        }
        ObservableList<AdAttribute> observableList = FXCollections.observableArrayList();
        observableList.addAll(adAttributes);

        // Show the profile in a dialog
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("AD Profile");
        alert.setHeaderText(null);
        // Removing the default information icon leaves the attribute table as the dialog's only
        // visible content.
        alert.setGraphic(null);

        TableView<AdAttribute> table = new TableView<>();
        // Set up the columns
        TableColumn<AdAttribute, String> nameColumn = new TableColumn<>("Attribute");
        nameColumn.setPrefWidth(150);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("attribute"));

        TableColumn<AdAttribute, String> valueColumn = new TableColumn<>("Value");
        // The 150 and 520 preferred column widths add up to 670, which fits inside the 700
        // preferred pane width set below.
        valueColumn.setPrefWidth(520);
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));

        // Add the columns to the table
        table.getColumns().addAll(nameColumn, valueColumn);
        table.setItems(observableList);


        alert.getDialogPane().setContent(table);
        alert.getDialogPane().setPrefHeight(600);
        alert.getDialogPane().setPrefWidth(700);
        alert.showAndWait();
    }

    @FXML
    private void login() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Login Result");
        alert.setHeaderText(null);
        // A RuntimeException from authenticateUser is reported through its message. Getting past
        // the call without one counts as success.
        String result = "";
        try {
            new LDAPClient().authenticateUser(txtEmail.getText(), txtPassword.getText());
            result = "Authentication successful";
        } catch (RuntimeException e) {
            result = e.getMessage();
        }
        alert.setContentText(result);
        alert.showAndWait();

    }
}
