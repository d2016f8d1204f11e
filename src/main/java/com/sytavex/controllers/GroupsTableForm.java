/*
 * Fills a JavaFX table with groups from GroupService and lets a search box filter it. On startup
 * getAllGroups binds each column to a Group property and loads the full list. The search handler
 * then loads a filtered list, or falls back to the full list when the box is blank.
 */
package com.sytavex.controllers;

import com.sytavex.domains.Group;
import com.sytavex.services.GroupService;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

public class GroupsTableForm {
    //table
    @FXML
    TableView<Group> tblOfGroups;
    @FXML
    TableColumn<Group, String> columnDistinguishedName;
    @FXML
    TableColumn<Group, String> columnGroupName;
    @FXML
    TableColumn<Group, String> columnWorkhubId;
    public TextField txtSearchGroup;

    public void initialize() throws Exception {
        tblOfGroups.refresh();
        getAllGroups();
    }

    public void getAllGroups() throws Exception {
        tblOfGroups.getItems().clear();
        List<Group> groups = new GroupService().getGroups();
        ObservableList<Group> observableList = FXCollections.observableArrayList();
        observableList.addAll(groups);
        columnGroupName.setCellValueFactory(new PropertyValueFactory<>("name"));
        columnDistinguishedName.setCellValueFactory(new PropertyValueFactory<>("distinguishedName"));
        columnWorkhubId.setCellValueFactory(new PropertyValueFactory<>("workhubId"));
        tblOfGroups.setItems(observableList);
    }

    public void btnGroupSearchOnAction(ActionEvent actionEvent) throws Exception {
        // clear the table
        tblOfGroups.getItems().clear();
        //get value
        String searchValue = txtSearchGroup.getText();
        // A blank box reloads everything. Otherwise the text is lowercased before it is passed to
        // getGroups, e.g. "Admins" becomes "admins". These rows reuse the column bindings that
        // getAllGroups set during initialize.
        if (searchValue != null && !searchValue.isEmpty()) {
            //search
            List<Group> groups = new GroupService().getGroups(searchValue.toLowerCase());
            ObservableList<Group> groupObservableList = FXCollections.observableArrayList();
            groupObservableList.addAll(groups);
            tblOfGroups.setItems(groupObservableList);
        } else {
            //getAll
            getAllGroups();
        }
    }
}
