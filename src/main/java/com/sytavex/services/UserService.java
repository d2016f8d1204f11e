/*
 * Keeps a local H2 "users" table in step with directory data and with a remote user API at
 * Config.WORKHUB_API_BASE_URL, and checks logins against both the table and an LDAP server.
 * Incoming records are validated and inserted as LOCAL_ONLY, or updated and marked dirty. Three
 * batch jobs then move rows forward. createRemoteUsers POSTs active LOCAL_ONLY rows and stores the
 * returned ids as LOCAL_AND_REMOTE. updateRemoteUsersWithGroupsAndReportingTo PUTs those rows with
 * groups and manager and marks them ACTIVE. syncLocalActiveUsersWithRemote re-sends ACTIVE rows
 * whose dirty flag is set. Every database step obtains its connection from the shared H2JDBC
 * instance and closes it through that instance in a finally block.
 */
package com.sytavex.services;

import com.sytavex.connections.LDAPClient;
import com.sytavex.databases.H2JDBC;
import com.sytavex.domains.Group;
import com.sytavex.domains.User;
import com.sytavex.utils.Config;
import com.sytavex.utils.HTTP;
import com.sytavex.utils.Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the logger: each method opens and closes its own database connection or
 * HTTP client, so instances can be created freely, as getWorkhubGroupsIds does with GroupService.
 */
public class UserService {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);

    /**
     * Returns the stored user, or null in three cases that callers cannot tell apart: invalid
     * input, an unchanged record, or a database failure inside createUser or updateUser.
     */
    public User upsertUser(User user) {
        // Email must be non-empty and pass Util.isValidEmail, and first name, last name and user
        // principal name must be non-empty; the user principal name is the key used for both
        // lookup and update.
        if (user.getEmail() == null || user.getEmail().isEmpty() || !Util.isValidEmail(user.getEmail()) ||
                user.getFirstName() == null || user.getFirstName().isEmpty() ||
                user.getLastName() == null || user.getLastName().isEmpty()
                || user.getUserPrincipalName() == null || user.getUserPrincipalName().isEmpty()) {
            logger.error("Invalid user data: " + user);
            return null;
        }
        User existingUser = getUserByUPN(user.getUserPrincipalName());
        // Objects.equals is null-safe, so two null timestamps also count as unchanged. For
        // example, a stored and an incoming last_update_time of the same string skip the write
        // entirely and return null.
        if (existingUser != null && Objects.equals(existingUser.getLastUpdateTime(), user.getLastUpdateTime())) {
            return null;
        }
        // An existing row found by user principal name is updated in place; otherwise a new row is
        // inserted.
        if (existingUser != null) {
            user = updateUser(user);
        } else {
            user = createUser(user);
        }
        return user;
    }

    /**
     * Inserts a new row and returns the same object on success, or null if the insert throws
     * SQLException.
     */
    private User createUser(User user) {
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            final String INSERT_USER_SQL = "INSERT INTO users (distinguished_name, email, first_name, last_name, manager_distinguished_name, groups, state, user_account_control, status, custom_f01, custom_f02, custom_f03, custom_f04, custom_f05, user_principal_name, primary_group_id, last_update_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            PreparedStatement preparedStatement = conn.prepareStatement(INSERT_USER_SQL);
            preparedStatement.setString(1, user.getDistinguishedName());
            preparedStatement.setString(2, user.getEmail());
            preparedStatement.setString(3, user.getFirstName());
            preparedStatement.setString(4, user.getLastName());
            preparedStatement.setString(5, user.getManagerDistinguishedName());
            preparedStatement.setString(6, user.getGroups());
            // New rows always start as LOCAL_ONLY, which is the state createRemoteUsers selects
            // when it pushes users to the remote API.
            preparedStatement.setString(7, User.State.LOCAL_ONLY.toString());
            preparedStatement.setInt(8, user.getUserAccountControl());
            // status is derived from the account-control flags via Util. createRemoteUsers and
            // areAllUsersCreatedOnRemote filter on status "Active", so this value decides whether
            // the user is pushed at all.
            preparedStatement.setString(9, Util.userAccountControlToStatus(user.getUserAccountControl()));
            preparedStatement.setString(10, user.getCustomF01());
            preparedStatement.setString(11, user.getCustomF02());
            preparedStatement.setString(12, user.getCustomF03());
            preparedStatement.setString(13, user.getCustomF04());
            preparedStatement.setString(14, user.getCustomF05());
            preparedStatement.setString(15, user.getUserPrincipalName());
            preparedStatement.setInt(16, user.getPrimaryGroupId());
            preparedStatement.setString(17, user.getLastUpdateTime());
            preparedStatement.executeUpdate();
            preparedStatement.close();
            logger.info("User created: " + user.toString());
        } catch (SQLException e) {
            logger.error("error while createing user: " + user.toString() + "\n\t" + e.getMessage());
            return null;
        } finally {
            // The finally block releases the connection on success and on failure alike; every
            // method in this class pairs createConnection with closeConnection this way.
            H2JDBC.getInstance().closeConnection();
        }
        return user;
    }

    /**
     * Rewrites the row matched by user principal name and returns the input, or null on
     * SQLException. state and workhub_id are not touched, so a user keeps its place in the sync
     * lifecycle.
     */
    private User updateUser(User user) {
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            // dirty=true queues the row for syncLocalActiveUsersWithRemote, which only picks up
            // dirty rows once they are ACTIVE.
            final String UPDATE_USER_SQL = "UPDATE users SET distinguished_name=?, first_name=?, last_name=?, " +
                    " manager_distinguished_name=?, last_update_time=?, groups=?, " +
                    " dirty=true, user_account_control=?, status=?, custom_f01=?, " +
                    " custom_f02=?, custom_f03=?, custom_f04=?, custom_f05=?, " +
                    " email=? WHERE user_principal_name=?;";
            PreparedStatement preparedStatement = conn.prepareStatement(UPDATE_USER_SQL);
            preparedStatement.setString(1, user.getDistinguishedName());
            preparedStatement.setString(2, user.getFirstName());
            preparedStatement.setString(3, user.getLastName());
            preparedStatement.setString(4, user.getManagerDistinguishedName());
            preparedStatement.setString(5, user.getLastUpdateTime());
            preparedStatement.setString(6, user.getGroups());
            preparedStatement.setInt(7, user.getUserAccountControl());
            preparedStatement.setString(8, Util.userAccountControlToStatus(user.getUserAccountControl()));
            preparedStatement.setString(9, user.getCustomF01());
            preparedStatement.setString(10, user.getCustomF02());
            preparedStatement.setString(11, user.getCustomF03());
            preparedStatement.setString(12, user.getCustomF04());
            preparedStatement.setString(13, user.getCustomF05());
            preparedStatement.setString(14, user.getEmail());
            preparedStatement.setString(15, user.getUserPrincipalName());
            logger.debug(preparedStatement.toString());
            preparedStatement.executeUpdate();
            preparedStatement.close();
            logger.info("User updated: " + user.toString());
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
        return user;
    }

    /**
     * Records the remote id and state for the local user with this email. It is a one-time write:
     * if no row exists, or the row already has a workhub_id, nothing changes.
     */
    public void updateLocalUserWithRemoteId(String email, String workhubId, User.State state) {
        User user = getLocalUserByEmail(email);
        // getLocalUserByEmail returns the column value, which is null for rows not yet linked, so
        // only unlinked rows pass this guard.
        if (user == null || user.getWorkhubId() != null) {
            return;
        }
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            // Clearing dirty here means a freshly linked row is not re-sent by the dirty sync
            // until updateUser marks it again. The WHERE matches every row carrying this email.
            final String UPDATE_USER_SQL = "UPDATE users SET workhub_id=?, state=?, dirty=false WHERE email=?;";
            PreparedStatement preparedStatement = conn.prepareStatement(UPDATE_USER_SQL);
            preparedStatement.setString(1, workhubId);
            preparedStatement.setString(2, state.toString());
            preparedStatement.setString(3, email);
            logger.debug(preparedStatement.toString());
            preparedStatement.executeUpdate();
            preparedStatement.close();
        } catch (SQLException e) {
            // Failures are only printed; callers receive no signal that the id was not stored.
            e.printStackTrace();
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Returns the first row with this user principal name, or null when there is none or the query
     * throws. upsertUser relies on this to choose between insert and update.
     */
    public User getUserByUPN(String userPrincipalName) {
        User user = null;
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            final String SELECT_USER_SQL = "SELECT * FROM users WHERE user_principal_name=?;";
            PreparedStatement preparedStatement = conn.prepareStatement(SELECT_USER_SQL);
            preparedStatement.setString(1, userPrincipalName);
            logger.debug(preparedStatement.toString());
            ResultSet results = preparedStatement.executeQuery();
            if (results.next()) {
                user = mapUser(results);
            }
            results.close();
            preparedStatement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
        return user;
    }

    /**
     * Same lookup as getUserByUPN but keyed on distinguished_name; getWorkhubManagerId uses it to
     * turn a manager DN into that manager's remote id.
     */
    public User getUser(String distinguishedName) {
        User user = null;
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            final String SELECT_USER_SQL = "SELECT * FROM users WHERE distinguished_name=?;";
            PreparedStatement preparedStatement = conn.prepareStatement(SELECT_USER_SQL);
            preparedStatement.setString(1, distinguishedName);
            logger.debug(preparedStatement.toString());
            ResultSet results = preparedStatement.executeQuery();
            if (results.next()) {
                user = mapUser(results);
            }
            results.close();
            preparedStatement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
        return user;
    }

    /**
     * A null search string means no filter, so every row is returned ordered by email.
     */
    public List<User> getUsers() {
        return getUsers(null);
    }

    /**
     * Returns every user, or only those whose first name, last name or email contains the search
     * text, ignoring case. On SQLException the list gathered so far, possibly empty, is returned
     * rather than null.
     */
    public List<User> getUsers(String searchString) {
        List<User> users = new ArrayList<>();
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            String SELECT_USER_SQL = "SELECT * FROM users ORDER BY email;";
            String searchPattern = null;
            // An empty search string is treated like null and falls through to the unfiltered
            // query.
            if (searchString != null && !searchString.isEmpty()) {
                SELECT_USER_SQL = "SELECT * FROM users " +
                        "WHERE LOWER(first_name) LIKE ? " +
                        "OR LOWER(last_name) LIKE ? " +
                        "OR LOWER(email) LIKE ? " +
                        "ORDER BY email;";
                searchPattern = "%" + searchString.toLowerCase() + "%";
            }
            PreparedStatement statement = conn.prepareStatement(SELECT_USER_SQL);
            if (searchPattern != null) {
                statement.setString(1, searchPattern);
                statement.setString(2, searchPattern);
                statement.setString(3, searchPattern);
            }
            ResultSet results = statement.executeQuery();
            while (results.next()) {
                User user = mapUser(results);
                users.add(user);
            }
            results.close();
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
        return users;
    }

    /**
     * Authentication runs in order: local lookup by user principal name, which must yield a remote
     * id; an LDAP bind with the password; an LDAP fetch of the user, whose principal name must
     * equal the input. Any failure returns the error map from getErrorMessages.
     */
    public Map<String, String> authenticateUser(String userPrincipalName, String password) {
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            final String SELECT_USER_SQL = "SELECT email, workhub_id FROM users WHERE user_principal_name=?;";
            PreparedStatement preparedStatement = conn.prepareStatement(SELECT_USER_SQL);
            preparedStatement.setString(1, userPrincipalName);
            logger.debug(preparedStatement.toString());
            ResultSet results = preparedStatement.executeQuery();
            // workhubId stays null when no row matches, so a missing user and an unlinked user get
            // the same "User not found" reply.
            String workhubId = null;
            // "NOT_SET" is what the success map reports as email when the row's email is null. If
            // several rows matched, the last non-null value wins.
            String email = "NOT_SET";
            while (results.next()) {
                if (results.getString("workhub_id") != null) {
                    workhubId = results.getString("workhub_id");
                }
                if (results.getString("email") != null) {
                    email = results.getString("email");
                }
            }
            results.close();
            preparedStatement.close();
            // The connection is released before the LDAP round trips so it is not held during
            // network calls; the finally block closes it again.
            h2JDBC.closeConnection();
            // Users not yet created remotely are rejected here, before the password is ever sent
            // to LDAP.
            if (workhubId == null) {
                logger.info("User " + userPrincipalName + " not found in the local database");
                return getErrorMessages(userPrincipalName, "User not found");
            }
            logger.info("Authenticating user " + userPrincipalName + " with email " + email);
            // Its return value, if any, is not used, so a rejected password has to surface as an
            // exception for authentication to stop here; the RuntimeException handler below turns
            // that into an error map.
            LDAPClient.getInstance().authenticateUser(userPrincipalName, password);
            logger.info("User " + userPrincipalName + " authenticated successfully");
            User adUser = LDAPClient.getInstance().getUser(userPrincipalName);
            if (adUser == null) {
                return getErrorMessages(userPrincipalName, "User not found");
            } else logger.info("AD User:- " + adUser.toString());
            // String.equals is case-sensitive, so the principal name from LDAP must match the
            // input exactly, character for character.
            if (adUser == null || !adUser.getUserPrincipalName().equals(userPrincipalName)) {
                logger.info("User " + userPrincipalName + " not found in the LDAP server or the distinguished name is not the same");
                return getErrorMessages(userPrincipalName, "User not found");
            } else {
                // On success the map carries status, email, remote id, the principal name under
                // "federatedId", and a message.
                HashMap<String, String> response = new HashMap<>();
                response.put("status", "success");
                response.put("email", email);
                response.put("workhubId", workhubId);
                response.put("federatedId", userPrincipalName);
                response.put("message", "User authenticated successfully");
                return response;
            }
        } catch (SQLException e) {
            logger.error("User " + userPrincipalName + " authentication failed with error: " + e.getMessage());
            return getErrorMessages(userPrincipalName, "User authentication failed");
        } catch (RuntimeException e) {
            logger.error("User " + userPrincipalName + " authentication failed with error: " + e.getMessage());
            return getErrorMessages(userPrincipalName, e.getMessage());
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Looks up a user on the remote API by email and maps the first match into a User, or returns
     * null when there is no match or the request fails.
     */
    public User getRemoteUserByEmail(String email) {
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(Config.WORKHUB_API_BASE_URL + Config.TENANT_ID + "/users?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
            HTTP.addDefaultHeaders(httpGet);
            logger.info("Executing request " + httpGet.getRequestLine());
            ResponseHandler<String> responseHandler = response -> {
                int status = response.getStatusLine().getStatusCode();
                // Any non-2xx status throws ClientProtocolException, an IOException, so the catch
                // below logs it and the method returns null.
                if (status >= 200 && status < 300) {
                    HttpEntity responseEntity = response.getEntity();
                    return responseEntity != null ? EntityUtils.toString(responseEntity) : null;
                } else {
                    throw new ClientProtocolException("Unexpected response status: " + status);
                }
            };
            String responseBody = httpclient.execute(httpGet, responseHandler);
            JSONArray array = new JSONArray(responseBody);
            // Only the first element is used if the API returns several matches.
            if (array.length() > 0) {
                // getString throws JSONException, which is unchecked, when one of these keys is
                // absent; the IOException handler does not catch it.
                JSONObject user = array.getJSONObject(0);
                User workhubUser = new User();
                workhubUser.setWorkhubId(user.getString("id"));
                workhubUser.setFirstName(user.getString("firstName"));
                workhubUser.setLastName(user.getString("lastName"));
                workhubUser.setEmail(user.getString("email"));
                workhubUser.setUserPrincipalName(user.getString("federatedId"));
                workhubUser.setReportToId(user.getString("reportToId"));
                workhubUser.setTitle(user.getString("designation"));
                return workhubUser;
            } else {
                logger.info("User " + email + " not found in the workhub database");
                return null;
            }
        } catch (IOException e) {
            logger.error("Error getting token:- " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns a partial User holding only workhub_id, distinguished_name and email, or null if no
     * row is found or the query fails.
     */
    public User getLocalUserByEmail(String email) {
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            final String SELECT_USER_SQL = "SELECT * FROM users WHERE email=?;";
            PreparedStatement preparedStatement = conn.prepareStatement(SELECT_USER_SQL);
            preparedStatement.setString(1, email);
            logger.debug(preparedStatement.toString());
            ResultSet results = preparedStatement.executeQuery();
            // The "NOT_SET" start value is overwritten by the column whenever a row exists, so a
            // found but unlinked user comes back with a null workhub_id.
            // updateLocalUserWithRemoteId depends on that null.
            String workhubId = "NOT_SET";
            String distinguishedName = null;
            // When several rows share the email, the values from the last row read are kept.
            while (results.next()) {
                workhubId = results.getString("workhub_id");
                distinguishedName = results.getString("distinguished_name");
            }
            results.close();
            preparedStatement.close();
            // Presence is decided by distinguished_name, so a row whose distinguished_name is null
            // is reported as not found.
            if (distinguishedName == null) {
                logger.info("User " + email + " not found in the local database");
                return null;
            } else {
                User user = new User();
                user.setWorkhubId(workhubId);
                user.setDistinguishedName(distinguishedName);
                user.setEmail(email);
                return user;
            }
        } catch (SQLException e) {
            logger.error("Error getting user " + email + " from the local database:- " + e.getMessage());
            return null;
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Pushes active LOCAL_ONLY users that have no remote id to the remote API in batches of 50 and
     * links each returned id back to its local row.
     */
    public void createRemoteUsers() {
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            // There is no OFFSET. Each batch advances because linked rows gain a workhub_id and
            // LOCAL_AND_REMOTE state through updateLocalUserWithRemoteId, dropping out of this
            // WHERE clause.
            final String SELECT_USERS_SQL = "SELECT * FROM users WHERE workhub_id IS NULL and state=? and status=? ORDER BY email LIMIT 50;";
            boolean hasMore = true;
            while (hasMore) {
                Connection conn = h2JDBC.createConnection();
                PreparedStatement preparedStatement = conn.prepareStatement(SELECT_USERS_SQL);
                preparedStatement.setString(1, User.State.LOCAL_ONLY.toString());
                preparedStatement.setString(2, "Active");
                logger.debug(preparedStatement.toString());
                ResultSet results = preparedStatement.executeQuery();
                JSONArray postUsers = new JSONArray();
                while (results.next()) {
                    // Each row becomes one remote user object. The title column is sent as
                    // "designation", and federatedState is sent as LOCAL_AND_REMOTE, the same
                    // state later written locally for the returned ids.
                    postUsers.put(new JSONObject()
                            .put("email", results.getString("email"))
                            .put("federatedId", results.getString("user_principal_name"))
                            .put("firstName", results.getString("first_name"))
                            .put("lastName", results.getString("last_name"))
                            .put("designation", results.getString("title"))
                            .put("federatedState", User.State.LOCAL_AND_REMOTE.toString())
                            .put("customF01", results.getString("custom_f01"))
                            .put("customF02", results.getString("custom_f02"))
                            .put("customF03", results.getString("custom_f03"))
                            .put("customF04", results.getString("custom_f04"))
                            .put("customF05", results.getString("custom_f05")));
                }
                results.close();
                preparedStatement.close();
                // The connection is released before the HTTP call, because the per-user updates
                // that follow open and close their own connection through the same H2JDBC
                // instance.
                h2JDBC.closeConnection();
                if (postUsers.length() > 0) {
                    createBulkRemoteUsers(postUsers);
                }
                // A full batch means more rows may remain. For example, 120 eligible users give
                // batches of 50, 50 and 20, and the loop stops after the short one. Exactly 100
                // users end with an empty query that sends nothing.
                hasMore = postUsers.length() == 50;
            }
        } catch (SQLException | IOException e) {
            logger.error("Error while creating remote users:- " + e.getMessage());
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * POSTs one batch of user objects and stores each returned id against the local row with the
     * same email.
     */
    private void createBulkRemoteUsers(JSONArray postUsers) throws ClientProtocolException, IOException {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(Config.WORKHUB_API_BASE_URL + Config.TENANT_ID + "/users");
        HTTP.addDefaultHeaders(httpPost);
        StringEntity entity = new StringEntity(postUsers.toString());
        httpPost.setEntity(entity);
        logger.info("Executing request " + httpPost.toString());
        ResponseHandler<String> responseHandler = response -> {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                HttpEntity responseEntity = response.getEntity();
                return responseEntity != null ? EntityUtils.toString(responseEntity) : null;
            } else if (status == 409) {
                // users already exist remotely: pick up their remote ids instead
                getRemoteUsersAndUpdateRemoteId();
                // By this point the 409 branch has already linked ids by fetching the whole remote
                // list, so returning an empty array makes the loop below do nothing.
                return "[]";
            } else if (status == 403) {
                // A 403 asks AuthService to reset its access token and then fails the batch.
                // createRemoteUsers catches the ClientProtocolException and ends its loop.
                AuthService.getInstance().resetAccessToken();
                throw new ClientProtocolException("Invalid token. Please check the token in the config file");
            } else {
                logger.info("error while creating bulk remote user:- " + status + " " + response.getEntity().toString());
                // Any other status raises a RuntimeException. It is not an SQLException or
                // IOException, so it passes through createRemoteUsers's catch, whose finally block
                // still runs.
                throw new RuntimeException();
            }
        };
        String responseBody;
        // Try-with-resources on the existing variable closes the client after execute, including
        // when the handler throws.
        try (httpclient) {
            responseBody = httpclient.execute(httpPost, responseHandler);
        }
        // Every returned item must carry "email" and "id"; items whose local row is already linked
        // are left unchanged by updateLocalUserWithRemoteId.
        JSONArray array = new JSONArray(responseBody);
        for (int i = 0; i < array.length(); i++) {
            JSONObject user = array.getJSONObject(i);
            updateLocalUserWithRemoteId(
                    user.getString("email"),
                    user.getString("id"), User.State.LOCAL_AND_REMOTE);
        }
    }

    /**
     * Sends the user's full record to the remote API as a PUT keyed by its remote id. Returns true
     * on a 2xx response and false on any IOException, including non-2xx statuses.
     */
    public boolean updateRemoteUser(User user) {
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPut httpPut = new HttpPut(Config.WORKHUB_API_BASE_URL + Config.TENANT_ID + "/users/" + user.getWorkhubId());
            HTTP.addDefaultHeaders(httpPut);

            JSONObject userJsonObject = new JSONObject();
            userJsonObject.put("id", user.getWorkhubId());
            userJsonObject.put("firstName", user.getFirstName());
            userJsonObject.put("lastName", user.getLastName());
            userJsonObject.put("email", user.getEmail());
            userJsonObject.put("federatedId", user.getUserPrincipalName());
            userJsonObject.put("federatedState", user.getState().toString());
            // The manager DN is resolved to that manager's remote id through the local table. When
            // the manager is not found the value is null, and org.json's put removes the key, so
            // "reportTo" is left out of the payload.
            userJsonObject.put("reportTo", getWorkhubManagerId(user.getManagerDistinguishedName()));
            userJsonObject.put("designation", user.getTitle());
            // Group names are translated to remote group ids; this is why
            // updateRemoteUsersWithGroupsAndReportingTo first checks that every group has a
            // workhub_id.
            userJsonObject.put("groups", getWorkhubGroupsIds(user));
            // Status is recomputed from user_account_control instead of read from the stored
            // status column.
            userJsonObject.put("status", Util.userAccountControlToStatus(user.getUserAccountControl()));
            userJsonObject.put("customF01", user.getCustomF01());
            userJsonObject.put("customF02", user.getCustomF02());
            userJsonObject.put("customF03", user.getCustomF03());
            userJsonObject.put("customF04", user.getCustomF04());
            userJsonObject.put("customF05", user.getCustomF05());
            // The hierarchy is not updated per user; updateRemoteUsersWithGroupsAndReportingTo
            // makes one separate PUT to /hierarchy after its batch.
            userJsonObject.put("updateHierarchy", false);

            logger.debug("updating remote user payload:- " + userJsonObject.toString());
            StringEntity entity = new StringEntity(userJsonObject.toString());
            httpPut.setEntity(entity);

            ResponseHandler<String> responseHandler = response -> {
                int status = response.getStatusLine().getStatusCode();
                if (status >= 200 && status < 300) {
                    HttpEntity responseEntity = response.getEntity();
                    return responseEntity != null ? EntityUtils.toString(responseEntity) : null;
                } else {
                    throw new ClientProtocolException("Unexpected response status: " + status + " reason:- " + response.getEntity());
                }
            };

            String responseBody = httpclient.execute(httpPut, responseHandler);
            // The response body must parse as a JSON object. A JSONException here is unchecked and
            // escapes the IOException handler.
            JSONObject json = new JSONObject(responseBody);
            logger.info("updating remote user response:- " + json.toString());
            return true;
        } catch (IOException e) {
            logger.error("error while updating the remote user:- " + e.getMessage());
            return false;
        }
    }


    /**
     * Fetches the full remote user list and links each remote id and state to the local row with
     * the matching email. createBulkRemoteUsers calls it when the API answers 409.
     */
    public void getRemoteUsersAndUpdateRemoteId() {
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(Config.WORKHUB_API_BASE_URL + Config.TENANT_ID + "/users");
            HTTP.addDefaultHeaders(httpGet);
            logger.info("Executing request " + httpGet.getRequestLine());
            ResponseHandler<String> responseHandler = response -> {
                int status = response.getStatusLine().getStatusCode();
                if (status >= 200 && status < 300) {
                    HttpEntity responseEntity = response.getEntity();
                    return responseEntity != null ? EntityUtils.toString(responseEntity) : null;
                } else {
                    throw new ClientProtocolException("Unexpected response status: " + status);
                }
            };
            String responseBody = httpclient.execute(httpGet, responseHandler);
            JSONArray array = new JSONArray(responseBody);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonUser = array.getJSONObject(i);
                // Remote users whose email is JSON null are skipped, since there is no local row
                // to match them to. A missing "email" key makes get throw JSONException.
                if (jsonUser.get("email") != JSONObject.NULL) {
                    updateLocalUserWithRemoteId(
                            jsonUser.getString("email"),
                            jsonUser.getString("id"), getStateFromRemote(jsonUser));
                }
            }
        } catch (IOException e) {
            logger.error("error while updating the locall users with remote ID:- " + e.getMessage());
        }
    }

    /**
     * Re-sends ACTIVE users that updateUser has marked dirty, in pages of 100, and clears the flag
     * for each user the API accepts.
     */
    public void syncLocalActiveUsersWithRemote() {
        logger.debug("syncing local active dirty users with remote");
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            final String SELECT_USERS_SQL = "SELECT * FROM users WHERE state=? and dirty=true ORDER BY email LIMIT 100;";
            boolean hasMore = true;
            while (hasMore) {
                Connection conn = h2JDBC.createConnection();
                PreparedStatement preparedStatement = conn.prepareStatement(SELECT_USERS_SQL);
                preparedStatement.setString(1, User.State.ACTIVE.toString());
                logger.debug(preparedStatement.toString());
                ResultSet results = preparedStatement.executeQuery();
                List<User> dirtyUsers = new ArrayList<>();
                while (results.next()) {
                    User user = mapUser(results);
                    dirtyUsers.add(user);
                }
                results.close();
                preparedStatement.close();
                h2JDBC.closeConnection();
                // a user the API refused stays dirty, to be sent again on the next round
                boolean allUpdated = true;
                for (User user : dirtyUsers) {
                    if (updateRemoteUser(user)) {
                        // The flag is cleared only if the row is still ACTIVE, as the WHERE in
                        // updateLocalUserDirtiness requires.
                        updateLocalUserDirtiness(user.getEmail(), false);
                    } else {
                        allUpdated = false;
                    }
                    // The pause follows every user, accepted or not, so a page of 100 users incurs
                    // 100 pauses.
                    Util.wait(2);
                }
                // Paging relies on accepted users leaving the dirty=true query. Stopping on any
                // refusal keeps a refused user from being fetched again within the same call. For
                // example, 230 dirty users all accepted give pages of 100, 100 and 30.
                hasMore = allUpdated && dirtyUsers.size() == 100;
            }
        } catch (SQLException e) {
            logger.error("Error while updating the remote users:- " + e.getMessage());
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * The state condition means only ACTIVE rows change; rows in other states keep their flag.
     */
    private void updateLocalUserDirtiness(String email, boolean dirty) {
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            final String UPDATE_USERS_SQL = "UPDATE users SET dirty=? WHERE email=? and state=?;";
            PreparedStatement preparedStatement = conn.prepareStatement(UPDATE_USERS_SQL);
            preparedStatement.setBoolean(1, dirty);
            preparedStatement.setString(2, email);
            preparedStatement.setString(3, User.State.ACTIVE.toString());
            logger.debug(preparedStatement.toString());
            preparedStatement.executeUpdate();
            preparedStatement.close();
        } catch (SQLException e) {
            logger.error("Error while updating the local user dirty state:- " + e.getMessage());
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Second sync phase: users already created remotely get a full update that includes groups and
     * manager, and are then moved to ACTIVE locally. The hierarchy is updated once at the end.
     */
    public void updateRemoteUsersWithGroupsAndReportingTo() {
        // Group ids and manager ids can only be resolved once every active user and every group
        // has a workhub_id; otherwise those lookups would yield nulls in the payload.
        if (!areAllUsersCreatedOnRemote()) {
            return;
        }
        try {
            int count = 0;
            H2JDBC h2JDBC = H2JDBC.getInstance();
            // Rows leave LOCAL_AND_REMOTE through updateLocalUserState when their update succeeds,
            // so repeating the same query reaches later rows.
            final String SELECT_USERS_SQL = "SELECT * FROM users WHERE state=? ORDER BY email LIMIT 10;";
            boolean hasMore = true;
            while (hasMore) {
                Connection conn = h2JDBC.createConnection();
                PreparedStatement preparedStatement = conn.prepareStatement(SELECT_USERS_SQL);
                preparedStatement.setString(1, User.State.LOCAL_AND_REMOTE.toString());
                logger.debug(preparedStatement.toString());
                ResultSet results = preparedStatement.executeQuery();
                List<User> dirtyUsers = new ArrayList<>();
                while (results.next()) {
                    User user = mapUser(results);
                    // The state is set before the PUT, so the payload carries federatedState
                    // ACTIVE, and updateLocalUserState then writes ACTIVE to the local row.
                    user.setState(User.State.ACTIVE);
                    dirtyUsers.add(user);
                }
                results.close();
                preparedStatement.close();
                h2JDBC.closeConnection();
                // a user the API refused keeps its state, to be sent again on the next round
                boolean allUpdated = true;
                for (User user : dirtyUsers) {
                    if (updateRemoteUser(user)) {
                        updateLocalUserState(user);
                    } else {
                        allUpdated = false;
                    }
                    Util.wait(2);
                    // count includes refused users as well, so the hierarchy update runs whenever
                    // at least one user was attempted.
                    count++;
                }
                hasMore = allUpdated && dirtyUsers.size() == 100;
            }
            if (count > 0) {
                updateHierarchy();
            }
        } catch (SQLException e) {
            logger.error("Error while updating the remote users:- " + e.getMessage());
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Returns true only when no active user is still LOCAL_ONLY and areAllGroupsCreatedOnRemote
     * also passes. Any SQLException yields false, which blocks the second sync phase.
     */
    private boolean areAllUsersCreatedOnRemote() {
        logger.debug("checking if all users are created on remote and ready to update the groups and reporting to");
        try {
            boolean canProceed = true;
            final String SELECT_LOCAL_ONLY_USERS_SQL = "SELECT * FROM users WHERE state=? and status=?;";
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            PreparedStatement preparedStatement = conn.prepareStatement(SELECT_LOCAL_ONLY_USERS_SQL);
            preparedStatement.setString(1, User.State.LOCAL_ONLY.toString());
            preparedStatement.setString(2, "Active");
            ResultSet results = preparedStatement.executeQuery();
            // Only the first blocking row is logged; one is enough to refuse.
            if (results.next()) {
                canProceed = false;
                User user = mapUser(results);
                logger.debug("please sync user with email:- " + user.getEmail() + " on state:-" + user.getState());
            }
            results.close();
            preparedStatement.close();
            h2JDBC.closeConnection();
            // The connection is closed before the group check, which opens its own.
            return canProceed && areAllGroupsCreatedOnRemote();
        } catch (SQLException e) {
            return false;
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Returns false if any group row lacks a workhub_id, or if the count query fails.
     */
    private boolean areAllGroupsCreatedOnRemote() {
        try {
            boolean canProceed = true;
            final String COUNT_LOCAL_ONLY_GROUPS_SQL = "SELECT COUNT(*) FROM groups WHERE workhub_id is NULL;";
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            PreparedStatement preparedStatement = conn.prepareStatement(COUNT_LOCAL_ONLY_GROUPS_SQL);
            ResultSet results = preparedStatement.executeQuery();
            if (results.next()) {
                int count = results.getInt(1);
                if (count > 0) {
                    logger.info("There are " + count + " local only groups. Please sync them first.");
                    canProceed = false;
                }
            }
            return canProceed;
        } catch (SQLException e) {
            return false;
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Writes the in-memory state of the user to every row with that email.
     */
    private void updateLocalUserState(User user) {
        try {
            H2JDBC h2JDBC = H2JDBC.getInstance();
            final String UPDATE_USERS_SQL = "UPDATE users SET state=? WHERE email=?;";
            Connection conn = h2JDBC.createConnection();
            PreparedStatement preparedStatement = conn.prepareStatement(UPDATE_USERS_SQL);
            preparedStatement.setString(1, user.getState().toString());
            preparedStatement.setString(2, user.getEmail());
            logger.debug(preparedStatement.toString());
            preparedStatement.executeUpdate();
            preparedStatement.close();
        } catch (SQLException e) {
            logger.error("Error while updating the local user state:- " + e.getMessage());
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Builds the failure map for authenticateUser. That method passes the user principal name, so
     * the "email" key carries that name. "workhubId" and "distinguishedName" hold the text "null",
     * not Java nulls.
     */
    private Map<String, String> getErrorMessages(String email, String error) {
        HashMap<String, String> response = new HashMap<>();
        response.put("status", "error");
        response.put("email", email);
        response.put("workhubId", "null");
        response.put("distinguishedName", "null");
        response.put("message", error);
        return response;
    }

    /**
     * Maps the user's group names to remote group ids through GroupService. Unknown names are
     * logged and skipped. For example, three listed groups with one unknown and a primary group id
     * of 513 yield three ids: the two known groups plus "Domain Users", if that group exists
     * locally.
     */
    private JSONArray getWorkhubGroupsIds(User user) {
        GroupService groupService = new GroupService();
        String[] groups = user.getGroupArray();
        JSONArray workhubGroupsIds = new JSONArray();
        for (int i = 0; i < groups.length; i++) {
            Group group = groupService.getGroup(groups[i]);
            if (group == null) {
                logger.error("Group " + groups[i] + " not found in local database.");
            } else {
                workhubGroupsIds.put(group.getWorkhubId());
            }
        }
        // 513 is the primary group id of "Domain Users", which is not listed in the user's groups
        if (user.getPrimaryGroupId() == 513) {
            Group group = groupService.getGroupByName("Domain Users");
            if (group == null) {
                logger.error("Group " + user.getPrimaryGroupId() + " not found in local database.");
            } else {
                workhubGroupsIds.put(group.getWorkhubId());
            }
        }
        return workhubGroupsIds;
    }

    /**
     * Returns null when the manager DN matches no local row, including a null DN, and otherwise
     * that row's workhub_id, which may itself be null.
     */
    private String getWorkhubManagerId(String managerDistinguishedName) {
        User user = getUser(managerDistinguishedName);
        if (user == null) {
            return null;
        } else {
            return user.getWorkhubId();
        }
    }

    /**
     * Copies one result-set row into a new User; the caller must already have advanced the cursor
     * with next().
     */
    private User mapUser(ResultSet results) throws SQLException {
        User user = new User();
        user.setUserPrincipalName(results.getString("user_principal_name"));
        user.setDistinguishedName(results.getString("distinguished_name"));
        user.setEmail(results.getString("email"));
        user.setFirstName(results.getString("first_name"));
        user.setLastName(results.getString("last_name"));
        user.setManagerDistinguishedName(results.getString("manager_distinguished_name"));
        user.setWorkhubId(results.getString("workhub_id"));
        user.setLastUpdateTime(results.getString("last_update_time"));
        user.setDirty(results.getBoolean("dirty"));
        user.setGroups(results.getString("groups"));
        // Enum.valueOf throws IllegalArgumentException for unknown text and NullPointerException
        // for a null column. Neither is an SQLException, so callers' handlers do not catch them.
        user.setState(User.State.valueOf(results.getString("state")));
        user.setStatus(results.getString("status"));
        // JDBC getInt returns 0 for SQL NULL, so missing numeric values become 0.
        user.setUserAccountControl(results.getInt("user_account_control"));
        user.setPrimaryGroupId(results.getInt("primary_group_id"));
        user.setCustomF01(results.getString("custom_f01"));
        user.setCustomF02(results.getString("custom_f02"));
        user.setCustomF03(results.getString("custom_f03"));
        user.setCustomF04(results.getString("custom_f04"));
        user.setCustomF05(results.getString("custom_f05"));
        return user;
    }

    /**
     * A JSON null federatedState maps to LOCAL_ONLY. Any other value must name a User.State
     * constant exactly, or valueOf throws IllegalArgumentException.
     */
    private User.State getStateFromRemote(JSONObject jsonUser) {
        if (jsonUser.get("federatedState") == JSONObject.NULL) {
            return User.State.LOCAL_ONLY;
        } else {
            return User.State.valueOf(jsonUser.getString("federatedState"));
        }
    }

    /**
     * Sends a bodiless PUT to the /hierarchy endpoint. A non-2xx status or an I/O error is only
     * logged; the response must parse as a JSON object.
     */
    private void updateHierarchy() {
        logger.debug("updating the hierarchy of the users");
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPut httpPut = new HttpPut(Config.WORKHUB_API_BASE_URL + Config.TENANT_ID + "/hierarchy");
            HTTP.addDefaultHeaders(httpPut);
            ResponseHandler<String> responseHandler = response -> {
                int status = response.getStatusLine().getStatusCode();
                if (status >= 200 && status < 300) {
                    HttpEntity responseEntity = response.getEntity();
                    return responseEntity != null ? EntityUtils.toString(responseEntity) : null;
                } else {
                    throw new ClientProtocolException("Unexpected response status: " + status + " reason:- " + response.getEntity());
                }
            };
            String responseBody = httpclient.execute(httpPut, responseHandler);
            JSONObject json = new JSONObject(responseBody);
            logger.debug("response from workhub for hierarchy is :- " + json.toString());
        } catch (IOException e) {
            logger.error("Error while updating the hierarchy:- " + e.getMessage());
        }
    }
}
