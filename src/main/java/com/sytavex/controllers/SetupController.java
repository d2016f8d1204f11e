/*
 * Backs a JavaFX setup form that edits client, LDAP and tenant domain settings held in Config.
 * When the form loads, initialize copies the current Config values into the seven injected fields.
 * The save handler runs only if all seven fields hold text. It then writes each value through its
 * Config update method, calls loadConfig, and confirms with a dialog.
 */
package com.sytavex.controllers;

import com.sytavex.utils.Config;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class SetupController implements Initializable {
    @FXML
    private TextField txtClientId;
    @FXML
    private PasswordField txtClientSecret;
    @FXML
    private TextField txtLDAPConnectionString;
    @FXML
    private TextField txtLDAPBaseDn;
    @FXML
    private TextField txtLDAPUsername;
    @FXML
    private PasswordField txtLDAPPassword;
    @FXML
    private TextField txtDomain;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        txtClientId.setText(Config.CLIENT_ID);
        txtClientSecret.setText(Config.CLIENT_SECRET);
        txtLDAPConnectionString.setText(Config.LDAP_HOST);
        txtLDAPBaseDn.setText(Config.LDAP_BASE_DN);
        txtLDAPUsername.setText(Config.LDAP_USER);
        txtLDAPPassword.setText(Config.LDAP_PASSWORD);
        txtDomain.setText(Config.TENANT_DOMAIN);
    }

    @FXML
    private void save() {
        // Get the values from the Text Fields
        String clientId = txtClientId.getText();
        String clientSecret = txtClientSecret.getText();
        String ldapConnectionString = txtLDAPConnectionString.getText();
        String ldapBaseDN = txtLDAPBaseDn.getText();
        String ldapUsername = txtLDAPUsername.getText();
        String ldapPassword = txtLDAPPassword.getText();
        String domain = txtDomain.getText();
        // Validate the input
        if (clientId.isEmpty() || clientSecret.isEmpty() || ldapConnectionString.isEmpty()
                || ldapBaseDN.isEmpty() || ldapUsername.isEmpty() || ldapPassword.isEmpty() || domain.isEmpty()) {
            // Returns without any message; whitespace-only text counts as non-empty, so it gets
            // past this check.
            return;
        }
        // Save the values to the configuration and reload it
        Config.updateClientId(clientId);
        Config.updateClientSecret(clientSecret);
        Config.updateLdapHost(ldapConnectionString);
        Config.updateLdapBaseDn(ldapBaseDN);
        Config.updateLdapUsername(ldapUsername);
        Config.updateLdapPassword(ldapPassword);
        Config.updateTenantDomain(domain);
        // Called only after all seven updates, so the reload comes after the full set of writes.
        Config.loadConfig();
        // Show a confirmation dialog
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Information");
        // A null header leaves only the title and the content text.
        alert.setHeaderText(null);
        alert.setContentText("Configuration saved successfully.");
        // showAndWait blocks save until the user closes the dialog.
        alert.showAndWait();
    }
}
