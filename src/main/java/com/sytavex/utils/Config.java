/*
 * Holds the program's settings as public static fields that loadConfig fills from two sources:
 * user-editable keys come from a per-environment properties file through ConfigReader, and
 * system-generated keys come from a configs table reached through H2JDBC. The file pass matches
 * fields by reflection against USER_CONFIG_KEYS, then the database pass copies known rows into the
 * four system fields and seeds the table when it has no rows. Each update method persists its
 * value first and then assigns the field: user keys go to the file only, and system keys go to
 * both the file and the database row. Until loadConfig runs, fields hold only their initializer
 * values.
 */
package com.sytavex.utils;

import com.sytavex.databases.H2JDBC;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
    private static final Logger logger = LoggerFactory.getLogger(Config.class);
    // /// ---------------------------------------- ///
    // /// ---------- KEYS AND ENV VARS ----------- ///
    // /// ---------------------------------------- ///

    public static String ENV = (System.getenv("ENV") == null)
            ? "prod"
            : (System.getenv("ENV").isEmpty()) ? "prod" : System.getenv("ENV");

    /**
     * Computed once at class initialisation from ENV, so an unset or empty ENV gives
     * ./config/prod.properties and ENV=local gives ./config/local.properties. The path is relative
     * to the working directory, and assigning ENV later changes neither this path nor the endpoint
     * URLs.
     */
    private static final String CONFIG_FILE = "./config/" + ENV + ".properties";

    /**
     * Entries must match field names exactly, because loadConfig compares them with reflected
     * field names; an entry with no matching field is never loaded.
     */
    private static final Set<String> USER_CONFIG_KEYS = new HashSet<>();
    /**
     * initConfig looks each entry up as a field by name and inserts one row per entry, so the
     * HashSet decides the insert order.
     */
    private static final Set<String> SYSTEM_CONFIG_KEYS = new HashSet<>();

    static {
        // User configurable keys
        USER_CONFIG_KEYS.add("CLIENT_ID");
        USER_CONFIG_KEYS.add("CLIENT_SECRET");
        USER_CONFIG_KEYS.add("LDAP_HOST");
        USER_CONFIG_KEYS.add("LDAP_BASE_DN");
        USER_CONFIG_KEYS.add("LDAP_USER");
        USER_CONFIG_KEYS.add("LDAP_PASSWORD");
        USER_CONFIG_KEYS.add("TENANT_DOMAIN");
        USER_CONFIG_KEYS.add("EMAIL_FIELD");
        USER_CONFIG_KEYS.add("CUSTOM_FIELD_01");
        USER_CONFIG_KEYS.add("CUSTOM_FIELD_02");
        USER_CONFIG_KEYS.add("CUSTOM_FIELD_03");
        USER_CONFIG_KEYS.add("CUSTOM_FIELD_04");
        USER_CONFIG_KEYS.add("CUSTOM_FIELD_05");
        USER_CONFIG_KEYS.add("ENABLE_REMOTE_SYNC");

        // System keys, stored in the database
        SYSTEM_CONFIG_KEYS.add("TENANT_ID");
        SYSTEM_CONFIG_KEYS.add("AUTH_USER_ID");
        SYSTEM_CONFIG_KEYS.add("LAST_USER_CHECKED");
        SYSTEM_CONFIG_KEYS.add("LAST_GROUP_CHECKED");
    }

    // Service endpoints, chosen by environment
    public static String AUTH_BASE_URL = (ENV.equals("local")
            ? "http://localhost:6000/"
            : "https://auth.platform.example/");
    /**
     * Only an ENV of exactly "local" selects the localhost endpoints; any other value uses the
     * remote hosts.
     */
    public static String AUTH_WEBSOCKET_BASE_URL = (ENV.equals("local")
            ? "ws://localhost:6000/"
            : "wss://auth.platform.example/");
    public static String WORKHUB_API_BASE_URL = (ENV.equals("local")
            ? "http://localhost:4000/api/tenants/"
            : "https://alpha.platform.example/api/tenants/");

    // System generated
    public static String TENANT_ID;
    /**
     * These stay null until the database or an update sets them; seeding an empty table stores
     * them as they stand, null or not.
     */
    public static String AUTH_USER_ID;

    // User configurable
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String LDAP_HOST;
    public static String LDAP_BASE_DN;
    public static String LDAP_USER;
    public static String LDAP_PASSWORD;
    public static String TENANT_DOMAIN;

    // System generated
    public static String LAST_USER_CHECKED = "19700101010000.0Z";
    /**
     * initConfig writes this same literal when it seeds the table, so the seeded rows and the
     * fields start with matching values.
     */
    public static String LAST_GROUP_CHECKED = "19700101010000.0Z";

    // User configurable
    public static String EMAIL_FIELD;
    public static String CUSTOM_FIELD_01;
    public static String CUSTOM_FIELD_02;
    public static String CUSTOM_FIELD_03;
    public static String CUSTOM_FIELD_04;
    public static String CUSTOM_FIELD_05;
    /**
     * Kept as a String; a value from the file replaces it verbatim with no parsing.
     */
    public static String ENABLE_REMOTE_SYNC = "false";

    /**
     * The file pass and the database pass sit in separate try blocks, so a missing or unreadable
     * file is only logged and the database values still load.
     */
    public static void loadConfig() {
        try {
            ConfigReader configReader = new ConfigReader(CONFIG_FILE);

            // Load only user configurable keys from file
            for (Field field : Config.class.getDeclaredFields()) {
                // getDeclaredFields also returns logger, the key sets and the system fields, but
                // this filter means only listed user keys are ever written, even if the file also
                // contains system keys.
                if (USER_CONFIG_KEYS.contains(field.getName())) {
                    String value = configReader.getProperty(field.getName());
                    // A key absent from the file leaves the field as it is, e.g.
                    // ENABLE_REMOTE_SYNC stays "false".
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(null, value);

                        // Keep secrets out of the log
                        String shownValue = field.getName().equals("CLIENT_SECRET")
                                || field.getName().equals("LDAP_PASSWORD") ? "****" : value;
                        logger.debug("Config loaded: " + field.getName() + " = " + shownValue);
                    }
                }
            }
        } catch (
                IOException e) {
            // Any of these exceptions ends the file pass: fields already set keep their new
            // values, the rest keep their defaults.
            logger.error("Error loading config file: " + e.getMessage());

        } catch (IllegalArgumentException e) {

            logger.error("Error loading config file: " + e.getMessage());

        } catch (IllegalAccessException e) {

            logger.error("Error loading config file: " + e.getMessage());
        }
        // Load system-generated configs from DB
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            String SELECT_CONFIGS_SQL = "SELECT * FROM configs";
            Statement statement = conn.createStatement();

            ResultSet results = statement.executeQuery(SELECT_CONFIGS_SQL);

            int count = 0;

            // Rows with keys outside the switch are counted but ignored; if a key appears twice,
            // the last row read wins.
            while (results.next()) {
                count++;
                String value = results.getString("value");

                switch (results.getString("key")) {
                    case "LAST_USER_CHECKED":
                        LAST_USER_CHECKED = value;
                        break;
                    case "LAST_GROUP_CHECKED":
                        LAST_GROUP_CHECKED = value;
                        break;
                    case "TENANT_ID":
                        TENANT_ID = value;
                        break;
                    case "AUTH_USER_ID":
                        AUTH_USER_ID = value;
                        break;
                }

            }

            results.close();
            statement.close();
            h2JDBC.closeConnection();

            // count includes every row, so a single row of any key prevents seeding; only a
            // completely empty table triggers initConfig.
            if (count == 0) {
                initConfig();
            }

        } catch (SQLException e) {

            e.printStackTrace();

            logger.error("error occure while loading the config:- {}", e.getMessage());
        } finally {
            // also closes what a failed query or a failed first-time insert left open
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * The field is assigned even when both the file and database writes fail, because those
     * failures are only logged.
     */
    public static void updateLastUserChecked(String lastUserChecked) {
        updateRuntimeConfig("LAST_USER_CHECKED", lastUserChecked);
        LAST_USER_CHECKED = lastUserChecked;
    }

    public static void updateLastGroupChecked(String lastGroupChecked) {
        updateRuntimeConfig("LAST_GROUP_CHECKED", lastGroupChecked);
        LAST_GROUP_CHECKED = lastGroupChecked;
    }

    /**
     * User keys are written only to the file, never to the database.
     */
    public static void updateClientId(String clientId) {
        updateConfig("CLIENT_ID", clientId);
        CLIENT_ID = clientId;
    }

    public static void updateClientSecret(String clientSecret) {
        updateConfig("CLIENT_SECRET", clientSecret);
        CLIENT_SECRET = clientSecret;
    }

    public static void updateLdapHost(String ldapHost) {
        updateConfig("LDAP_HOST", ldapHost);
        LDAP_HOST = ldapHost;
    }

    public static void updateLdapBaseDn(String ldapBaseDn) {
        updateConfig("LDAP_BASE_DN", ldapBaseDn);
        LDAP_BASE_DN = ldapBaseDn;
    }

    public static void updateLdapUsername(String ldapUser) {
        updateConfig("LDAP_USER", ldapUser);
        LDAP_USER = ldapUser;
    }

    public static void updateLdapPassword(String ldapPassword) {
        updateConfig("LDAP_PASSWORD", ldapPassword);
        LDAP_PASSWORD = ldapPassword;
    }

    public static void updateTenantDomain(String tenantDomain) {
        updateConfig("TENANT_DOMAIN", tenantDomain);
        TENANT_DOMAIN = tenantDomain;
    }

    public static void updateTenantId(String tenantId) {
        updateRuntimeConfig("TENANT_ID", tenantId);
        TENANT_ID = tenantId;
    }

    public static void updateAuthUserId(String authUserId) {
        updateRuntimeConfig("AUTH_USER_ID", authUserId);
        AUTH_USER_ID = authUserId;
    }

    public static void updateEmailField(String emailField) {
        updateConfig("EMAIL_FIELD", emailField);
        EMAIL_FIELD = emailField;
    }

    public static void updateCustomField01(String customField01) {
        updateConfig("CUSTOM_FIELD_01", customField01);
        CUSTOM_FIELD_01 = customField01;
    }

    public static void updateCustomField02(String customField02) {
        updateConfig("CUSTOM_FIELD_02", customField02);
        CUSTOM_FIELD_02 = customField02;
    }

    public static void updateCustomField03(String customField03) {
        updateConfig("CUSTOM_FIELD_03", customField03);
        CUSTOM_FIELD_03 = customField03;
    }

    public static void updateCustomField04(String customField04) {
        updateConfig("CUSTOM_FIELD_04", customField04);
        CUSTOM_FIELD_04 = customField04;
    }

    public static void updateCustomField05(String customField05) {
        updateConfig("CUSTOM_FIELD_05", customField05);
        CUSTOM_FIELD_05 = customField05;
    }

    public static void updateEnableRemoteSync(String enableRemoteSync) {
        updateConfig("ENABLE_REMOTE_SYNC", enableRemoteSync);
        ENABLE_REMOTE_SYNC = enableRemoteSync;
    }

    /**
     * IOException is logged and swallowed, so callers cannot tell that the file was not saved and
     * still update the in-memory field.
     */
    private static void updateConfig(String key, String value) {
        try {
            ConfigWriter configWriter = new ConfigWriter();
            configWriter.setProperty(key, value);
            configWriter.save(CONFIG_FILE);
        } catch (IOException e) {
            logger.error("error occure while updating the config " + key + ":- {}", e.getMessage());
        }

    }

    /**
     * The file copy of a system key is never read back, because loadConfig takes system keys only
     * from the database.
     */
    private static void updateRuntimeConfig(String key, String value) {
        try {
            ConfigWriter configWriter = new ConfigWriter();
            configWriter.setProperty(key, value);
            configWriter.save(CONFIG_FILE);
        } catch (IOException e) {
            logger.error("error occure while updating the config " + key + ":- {}", e.getMessage());
        }

        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();

            Connection conn = h2JDBC.createConnection();

            // An UPDATE changes only an existing row; if the key has no row, zero rows change and
            // nothing is inserted or reported.
            String UPDATE_CONFIG_SQL = "UPDATE configs SET value=? WHERE key=?;";
            PreparedStatement preparedStatement = conn.prepareStatement(UPDATE_CONFIG_SQL);
            preparedStatement.setString(1, value);
            preparedStatement.setString(2, key);

            System.out.println(preparedStatement);

            preparedStatement.executeUpdate();
            preparedStatement.close();

        } catch (SQLException e) {
            logger.error("error occure while updating the config " + key + ":- {}", e.getMessage());
        } finally {
            // Closes the shared connection even when preparing or executing the statement fails.
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * SQLException propagates to loadConfig, whose catch logs it and whose finally closes the
     * connection.
     */
    private static void initConfig() throws SQLException {

        // Resets both timestamps so the seeded rows match the fields even if an update changed
        // them before loading.
        LAST_USER_CHECKED = "19700101010000.0Z";
        LAST_GROUP_CHECKED = "19700101010000.0Z";

        H2JDBC h2JDBC = H2JDBC.getInstance();

        Connection conn = h2JDBC.createConnection();

        String INSERT_CONFIGS_SQL = "INSERT INTO configs (key, value) VALUES (?, ?);";

        PreparedStatement preparedStatement = conn.prepareStatement(INSERT_CONFIGS_SQL);
        // Inserts four rows whose values are read back from the fields by name; TENANT_ID and
        // AUTH_USER_ID are null here unless something assigned them earlier.
        for (String key : SYSTEM_CONFIG_KEYS) {
            preparedStatement.setString(1, key);
            preparedStatement.setString(2, getConfigValueByString(key));
            preparedStatement.executeUpdate();
        }
        preparedStatement.close();
        h2JDBC.closeConnection();
    }

    /**
     * Reads a static field by name through reflection, logging and returning null when the field
     * does not exist or cannot be read.
     */
    private static String getConfigValueByString(String key) {
        try {
            Field field = Config.class.getDeclaredField(key);
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {

            logger.error("error occure while getting the config " + key + ":- {}", e.getMessage());
        }

        return null;
    }

}
