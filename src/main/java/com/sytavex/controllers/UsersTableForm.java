/*
 * Shows users from UserService in a JavaFX table, with search, a details dialog and a resync
 * action. initialize binds every column to a User property and installs a double-click handler
 * that opens onRowDoubleClicked for the selected row. It also adds a context menu whose Resync
 * User item fetches the user from LDAPClient by principal name, upserts it through UserService and
 * reloads the table. Last, it loads all users. The search button swaps in a filtered list, or the
 * full list when the box is blank.
 */
package com.sytavex.controllers;

import com.sytavex.connections.LDAPClient;
import com.sytavex.domains.AdAttribute;
import com.sytavex.domains.User;
import com.sytavex.services.UserService;
import com.sytavex.utils.Util;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

public class UsersTableForm {
    @FXML
    TableColumn<User, String> userPrincipalName;
    @FXML
    TableView<User> tableView;
    @FXML
    TableColumn<User, String> distinguishedName;
    @FXML
    TableColumn<User, String> workhubId;
    @FXML
    TableColumn<User, String> email;
    @FXML
    TableColumn<User, String> firstName;
    @FXML
    TableColumn<User, String> lastName;
    @FXML
    TableColumn<User, String> managerDistinguishedName;
    @FXML
    TableColumn<User, String> state;
    @FXML
    TableColumn<User, String> groups;

    @FXML
    TableColumn<User, String> status;
    @FXML
    TableColumn<User, String> primaryGroupId;
    @FXML
    TableColumn<User, String> customF01;
    @FXML
    TableColumn<User, String> customF02;
    @FXML
    TableColumn<User, String> customF03;
    @FXML
    TableColumn<User, String> customF04;
    @FXML
    TableColumn<User, String> customF05;
    public TextField txtSearchUser;

    public void initialize() throws Exception {
        // Set up the cell value factories for the table columns
        userPrincipalName.setCellValueFactory(new PropertyValueFactory<>("userPrincipalName"));
        distinguishedName.setCellValueFactory(new PropertyValueFactory<>("distinguishedName"));
        workhubId.setCellValueFactory(new PropertyValueFactory<>("workhubId"));
        email.setCellValueFactory(new PropertyValueFactory<>("email"));
        firstName.setCellValueFactory(new PropertyValueFactory<>("firstName"));
        lastName.setCellValueFactory(new PropertyValueFactory<>("lastName"));
        managerDistinguishedName.setCellValueFactory(new PropertyValueFactory<>("managerDistinguishedName"));
        state.setCellValueFactory(new PropertyValueFactory<>("state"));
        groups.setCellValueFactory(new PropertyValueFactory<>("groups"));
        status.setCellValueFactory(new PropertyValueFactory<>("status"));
        primaryGroupId.setCellValueFactory(new PropertyValueFactory<>("primaryGroupId"));
        customF01.setCellValueFactory(new PropertyValueFactory<>("customF01"));
        customF02.setCellValueFactory(new PropertyValueFactory<>("customF02"));
        customF03.setCellValueFactory(new PropertyValueFactory<>("customF03"));
        customF04.setCellValueFactory(new PropertyValueFactory<>("customF04"));
        customF05.setCellValueFactory(new PropertyValueFactory<>("customF05"));
        tableView.refresh();
        // Only a double click with a selected row opens the details dialog; a single click just
        // changes the selection.
        tableView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                User selectedUser = tableView.getSelectionModel().getSelectedItem();
                if (selectedUser != null) {
                    onRowDoubleClicked(selectedUser);
                }
            }
        });
        //right click menu event
        ContextMenu contextMenu = new ContextMenu();
        MenuItem resyncItem = new MenuItem("Resync User");
        // A null result from getUser leaves the stored record unchanged. The table is reloaded
        // either way so it shows what UserService now holds.
        resyncItem.setOnAction(e -> {
            User selectedUser = tableView.getSelectionModel().getSelectedItem();
            // The lookup uses the principal name from the selected row, so a row must be selected
            // when the item is chosen.
            User adUser = LDAPClient.getInstance().getUser(selectedUser.getUserPrincipalName());
            if (adUser != null) {
                new UserService().upsertUser(adUser);
            }
            getAllUsers();
        });

        contextMenu.getItems().add(resyncItem);
        tableView.setContextMenu(contextMenu);
        // The menu is shown at the pointer's screen position only while a row is selected, and the
        // request is consumed either way.
        tableView.setOnContextMenuRequested(e -> {
            User selectedUser = tableView.getSelectionModel().getSelectedItem();
            if (selectedUser != null) {
                contextMenu.show(tableView, e.getScreenX(), e.getScreenY());
            }
            e.consume();
        });

        // This runs after all bindings and handlers are set, so the first load happens once the
        // view is fully wired.
        getAllUsers();
    }

    public void btnSearchOnAction(ActionEvent actionEvent) throws Exception {
        // clear the table
        tableView.getItems().clear();
        //get value
        String searchValue = txtSearchUser.getText();
        // A blank box reloads all users. Any other text is lowercased before it reaches getUsers,
        // e.g. "JSmith" becomes "jsmith".
        if (searchValue != null && !searchValue.isEmpty()) {
            //search
            List<User> users = new UserService().getUsers(searchValue.toLowerCase());
            ObservableList<User> observableList = FXCollections.observableArrayList();
            observableList.addAll(users);
            tableView.setItems(observableList);
        } else {
            //getAll
            getAllUsers();
        }
    }


    /**
     * load all users
     */
    private void getAllUsers() {
        // Each call replaces the table's items with a new list, so any earlier search result is
        // dropped.
        List<User> users = new UserService().getUsers();
        ObservableList<User> observableList = FXCollections.observableArrayList();
        observableList.addAll(users);
        tableView.setItems(observableList);
    }

    /**
     * double click on the row
     */
    public void onRowDoubleClicked(User user) {
        // The order of these rows is the display order. Title appears only in this dialog, since
        // no table column is bound to it.
        List<AdAttribute> adAttributes = new ArrayList<>();
        adAttributes.add(new AdAttribute("User Principal Name", user.getUserPrincipalName()));
        adAttributes.add(new AdAttribute("Email", user.getEmail()));
        adAttributes.add(new AdAttribute("First Name", user.getFirstName()));
        adAttributes.add(new AdAttribute("Last Name", user.getLastName()));
        adAttributes.add(new AdAttribute("Distinguished Name", user.getDistinguishedName()));
        adAttributes.add(new AdAttribute("Workhub ID", user.getWorkhubId()));
        adAttributes.add(new AdAttribute("Manager Distinguished Name", user.getManagerDistinguishedName()));
        adAttributes.add(new AdAttribute("State", user.getState().toString()));
        adAttributes.add(new AdAttribute("Groups", user.getGroups()));

        adAttributes.add(new AdAttribute("Title", user.getTitle()));
        // The raw userAccountControl number is shown twice: once as plain text, and once turned
        // into a status label by Util.userAccountControlToStatus.
        adAttributes.add(new AdAttribute("AD Status Flag", Integer.toString(user.getUserAccountControl())));
        adAttributes.add(new AdAttribute("Status", Util.userAccountControlToStatus(user.getUserAccountControl())));
        adAttributes.add(new AdAttribute("Primary Group ID", Integer.toString(user.getPrimaryGroupId())));
        adAttributes.add(new AdAttribute("Custom Field 01", user.getCustomF01()));
        adAttributes.add(new AdAttribute("Custom Field 02", user.getCustomF02()));
        adAttributes.add(new AdAttribute("Custom Field 03", user.getCustomF03()));
        adAttributes.add(new AdAttribute("Custom Field 04", user.getCustomF04()));
        adAttributes.add(new AdAttribute("Custom Field 05", user.getCustomF05()));

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("User Details");
        alert.setHeaderText(null);
        // With no header or icon, the attribute table is the dialog's only visible content.
        alert.setGraphic(null);

        ObservableList<AdAttribute> observableList = FXCollections.observableArrayList();
        observableList.addAll(adAttributes);
        TableView<AdAttribute> table = new TableView<>();
        // Set up the columns
        TableColumn<AdAttribute, String> nameColumn = new TableColumn<>("Attribute");
        nameColumn.setPrefWidth(150);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("attribute"));

        TableColumn<AdAttribute, String> valueColumn = new TableColumn<>("Value");
        // The value column is 20 pixels wider than in the AD profile dialog. Only a 600 pixel
        // preferred height is set on this pane, with no preferred width.
        valueColumn.setPrefWidth(540);
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));

        // Add the columns to the table
        table.getColumns().addAll(nameColumn, valueColumn);
        table.setItems(observableList);


        alert.getDialogPane().setContent(table);
        alert.getDialogPane().setPrefHeight(600);
        // showAndWait returns only when the dialog is closed.
        alert.showAndWait();


    }
}
