package com.sytavex;

import com.sytavex.databases.H2JDBC;
import com.sytavex.stubs.ActiveDirectory;
import com.sytavex.stubs.StandIns;
import com.sytavex.utils.Config;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

// Sets the program up as its start does, in the tests' own working directory (target/run), against the stand-ins
public class TestProgram {

    public static void start() throws Exception {
        Path config = Paths.get("config", "local.properties");
        Files.createDirectories(config.getParent());
        // The file is copied from the build's basedir on every start, so a test that saves
        // settings leaves nothing for the next. Without the basedir property, Paths.get throws.
        Files.copy(Paths.get(System.getProperty("basedir"), "config", "local.properties"), config, StandardCopyOption.REPLACE_EXISTING);
        StandIns.start();
        // Deleting and then setting up gives every test an empty database.
        H2JDBC.getInstance().deleteDatabase();
        H2JDBC.getInstance().setupDatabase();
        // The config is loaded last, after the file has been replaced.
        Config.loadConfig();
    }

    // change an entry in the directory stand-in, as an administrator would
    public static void modifyDirectory(String dn, String attribute, String value) throws Exception {
        try (LDAPConnection connection = new LDAPConnection("localhost", ActiveDirectory.PORT, Config.LDAP_USER, Config.LDAP_PASSWORD)) {
            connection.modify(dn, new Modification(ModificationType.REPLACE, attribute, value));
        }
    }
}
