/*
 * Opens the main window once for the whole class and drives its controls on the JavaFX thread.
 * Before the window opens, the database is recreated and filled by a full sync of groups and
 * users, so the tables start with four users and three groups. Every read or change of a control
 * goes through fx, which runs it on the FX thread and waits for it. Actions that open a modal
 * dialog go through dialogOf instead, which closes the dialog with OK and returns it for checks.
 * All tests share the one window, database and Config, so state left by one test is visible to the
 * next.
 */
package com.sytavex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytavex.Main;
import com.sytavex.TestProgram;
import com.sytavex.connections.LDAPClient;
import com.sytavex.domains.AdAttribute;
import com.sytavex.domains.Group;
import com.sytavex.domains.User;
import com.sytavex.utils.Config;

import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The main window as Main opens it, on a local database synced from the directory stand-in
class ViewsTest {
    /**
     * Set once in openMainWindow; every helper finds its views through it.
     */
    private static TabPane tabs;

    @BeforeAll
    static void openMainWindow() throws Exception {
        TestProgram.start();
        LDAPClient.getInstance().syncLocalGroups();
        LDAPClient.getInstance().syncLocalUsers();
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, for
            // example when another test class started it in the same JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Without this, closing the last open window, such as a dialog, could shut the toolkit
        // down and break the remaining tests.
        Platform.setImplicitExit(false);
        tabs = fx(() -> {
            Stage stage = new Stage();
            // Main.start runs on the FX thread as in a real launch; the tab pane is the first
            // child of the node with id root1.
            new Main().start(stage);
            AnchorPane root1 = (AnchorPane) stage.getScene().getRoot().lookup("#root1");
            return (TabPane) root1.getChildren().get(0);
        });
    }

    private static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Waits at most 20 seconds, so a call that never finishes fails with a TimeoutException
        // instead of hanging the run; an exception inside the call is rethrown wrapped in an
        // ExecutionException.
        return task.get(20, TimeUnit.SECONDS);
    }

    private static Node tab(String name) {
        // Throws NoSuchElementException when no tab has exactly that text.
        return tabs.getTabs().stream().filter(tab -> tab.getText().equals(name)).findFirst().orElseThrow().getContent();
    }

    private static Button button(Node view, String text) {
        // Matches the exact button text and takes the first match among the view and its
        // descendants.
        return (Button) view.lookupAll(".button").stream().filter(b -> ((Button) b).getText().equals(text)).findFirst().orElseThrow();
    }

    private static void type(Node view, String field, String text) throws Exception {
        fx(() -> {
            ((TextField) view.lookup("#" + field)).setText(text);
            return null;
        });
    }

    // run what opens a dialog, and close the dialog once it shows
    private static DialogPane dialogOf(Runnable action) throws Exception {
        // The action is queued and not awaited, because a modal dialog that blocks until it is
        // closed would hold fx until its timeout; while the dialog waits, the FX thread still runs
        // the polling calls below.
        Platform.runLater(action);
        // Polls up to 200 times with 50 ms pauses, about 10 seconds, for a window whose root is a
        // DialogPane.
        for (int i = 0; i < 200; i++) {
            DialogPane pane = fx(() -> Window.getWindows().stream()
                    .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
            if (pane != null) {
                fx(() -> {
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    return null;
                });
                return pane;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showed");
    }

    @SuppressWarnings("unchecked")
    private static List<String> column(Node view, String table, Function<Object, String> value) throws Exception {
        // The items are collected into a new list on the FX thread, so the caller reads a
        // snapshot.
        return fx(() -> ((TableView<Object>) view.lookup("#" + table)).getItems().stream().map(value).collect(Collectors.toList()));
    }

    private static List<String> emails() throws Exception {
        return column(tab("Users"), "tableView", user -> ((User) user).getEmail());
    }

    private static String attribute(DialogPane pane, String name) {
        // The dialog's content is a table of AdAttribute rows; this returns the value of the first
        // row with that attribute name, or throws if there is none.
        return ((TableView<?>) pane.getContent()).getItems().stream().map(AdAttribute.class::cast)
                .filter(a -> a.getAttribute().equals(name)).findFirst().orElseThrow().getValue();
    }

    @Test
    void mainWindowHoldsTheFourTabs() {
        assertEquals(List.of("Users", "Groups", "Setup", "Test"),
                tabs.getTabs().stream().map(tab -> tab.getText()).collect(Collectors.toList()));
    }

    @Test
    void usersSearchNarrowsAndEmptySearchListsAll() throws Exception {
        Node users = tab("Users");
        // All four seeded users, in the table's order, with the disabled one included.
        assertEquals(List.of("alice@corp.example", "bob@corp.example", "carol@corp.example", "dave@corp.example"), emails());
        // The search text is typed in upper case, and exactly one user must still match.
        type(users, "txtSearchUser", "CLARK");
        fx(() -> { button(users, "Search").fire(); return null; });
        assertEquals(List.of("carol@corp.example"), emails());
        type(users, "txtSearchUser", "");
        fx(() -> { button(users, "Search").fire(); return null; });
        // An empty search shows all four users again rather than none.
        assertEquals(4, emails().size());
    }

    @Test
    void doubleClickShowsTheUsersDetails() throws Exception {
        TableView<?> table = (TableView<?>) tab("Users").lookup("#tableView");
        DialogPane details = dialogOf(() -> {
            // Row 3 is the fourth user in the order the search test lists, the disabled one.
            table.getSelectionModel().select(3);
            // A click event on the primary button with a click count of 2; of the flags, only
            // primary-button-down and still-since-press are true.
            table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
        assertEquals("dave@corp.example", attribute(details, "Email"));
        assertEquals("Disabled", attribute(details, "Status"));
        // Only the local sync ran in openMainWindow, so the user has never been sent and its state
        // is LOCAL_ONLY.
        assertEquals("LOCAL_ONLY", attribute(details, "State"));
    }

    @Test
    void resyncUserRereadsItFromTheDirectory() throws Exception {
        // Only the directory entry changes; the local row keeps the old name until the user is
        // read again.
        TestProgram.modifyDirectory("CN=Alice Admin,OU=Users,DC=corp,DC=example", "sn", "Adams");
        TableView<?> table = (TableView<?>) tab("Users").lookup("#tableView");
        fx(() -> {
            table.getSelectionModel().select(0);
            // The first context-menu item acts on the selected row 0.
            table.getContextMenu().getItems().get(0).fire();
            return null;
        });
        // The table must show the new name as soon as the item's handler returns.
        assertEquals("Adams", column(tab("Users"), "tableView", user -> ((User) user).getLastName()).get(0));
    }

    @Test
    void groupsSearchNarrowsAndEmptySearchListsAll() throws Exception {
        Node groups = tab("Groups");
        // The three seeded groups, in the table's order.
        assertEquals(List.of("Domain Users", "Engineering", "Sales"), column(groups, "tblOfGroups", g -> ((Group) g).getName()));
        type(groups, "txtSearchGroup", "Eng");
        fx(() -> { button(groups, "Search").fire(); return null; });
        assertEquals(List.of("Engineering"), column(groups, "tblOfGroups", g -> ((Group) g).getName()));
        type(groups, "txtSearchGroup", "");
        fx(() -> { button(groups, "Search").fire(); return null; });
        assertEquals(3, column(groups, "tblOfGroups", g -> ((Group) g).getName()).size());
    }

    private static Properties configFile() throws Exception {
        Properties properties = new Properties();
        // A relative path to the copy that TestProgram.start placed in the working directory,
        // which Save writes to.
        try (FileInputStream input = new FileInputStream("config/local.properties")) {
            properties.load(input);
        }
        return properties;
    }

    @Test
    void setupSavesEveryFieldOrNothing() throws Exception {
        Node setup = tab("Setup");
        String domain = Config.TENANT_DOMAIN;
        // The field is filled from Config when the tab is built.
        assertEquals(Config.LDAP_HOST, ((TextField) setup.lookup("#txtLDAPConnectionString")).getText());
        try {
            type(setup, "txtLDAPBaseDn", "OU=Users,DC=corp,DC=example");
            // A single empty field must block the whole save, including the base DN typed above.
            type(setup, "txtDomain", "");
            fx(() -> { button(setup, "Save").fire(); return null; });
            // The base DN in the file keeps its old value.
            assertEquals("DC=corp,DC=example", configFile().getProperty("LDAP_BASE_DN"), "nothing is saved with a field empty");

            type(setup, "txtDomain", "other.example");
            // With every field filled, Save shows a confirmation dialog.
            DialogPane saved = dialogOf(() -> button(setup, "Save").fire());
            assertEquals("Configuration saved successfully.", saved.getContentText());
            Properties file = configFile();
            assertEquals("OU=Users,DC=corp,DC=example", file.getProperty("LDAP_BASE_DN"));
            assertEquals("other.example", file.getProperty("TENANT_DOMAIN"));
            // A field the test did not touch is written back with its loaded value.
            assertEquals("svc-sync@corp.example", file.getProperty("LDAP_USER"));
            // Save updates the in-memory Config as well as the file.
            assertEquals("other.example", Config.TENANT_DOMAIN);
        } finally {
            // Both values are put back for the later tests, which share Config and the file.
            Config.updateLdapBaseDn("DC=corp,DC=example");
            Config.updateTenantDomain(domain);
        }
    }

    @Test
    void loginTestSaysWhetherTheDirectoryTookThePassword() throws Exception {
        Node test = tab("Test");
        type(test, "txtEmail", "bob@corp.example");
        type(test, "txtPassword", "BobPassw0rd");
        // Each Login shows one dialog whose text says whether the directory accepted the password.
        assertEquals("Authentication successful", dialogOf(() -> button(test, "Login").fire()).getContentText());
        type(test, "txtPassword", "guess");
        assertEquals("Username or password is incorrect", dialogOf(() -> button(test, "Login").fire()).getContentText());
    }

    @Test
    void profileListsTheDirectoryAttributes() throws Exception {
        Node test = tab("Test");
        type(test, "txtSearchEmail", "carol@corp.example");
        DialogPane profile = dialogOf(() -> button(test, "Get AD Profile").fire());
        // manager and memberOf hold DNs as stored in the directory, and whenChanged follows the
        // directory's yyyyMMddHHmmss format with ".0Z" appended.
        assertEquals("CN=Alice Admin,OU=Users,DC=corp,DC=example", attribute(profile, "manager"));
        assertEquals("CN=Sales,OU=Groups,DC=corp,DC=example", attribute(profile, "memberOf"));
        assertTrue(attribute(profile, "whenChanged").endsWith(".0Z"));
    }
}
