/*
 * Keeps the local groups table in step with incoming group records and with the remote groups API.
 * upsertGroup looks up the stored row to choose between insert, update and skip, and the read
 * methods map rows into Group objects. createRemoteGroups posts local groups that have no
 * workhub_id in batches of ten and stores the returned ids through updateGroupWithWorkhubId.
 * getRemoteGroupsAndUpdateWorkhubId pulls the remote list and fills in ids by matching federatedId
 * to distinguished_name. Each database method closes the thread's connection in finally, so every
 * call starts on a fresh connection and none is held across HTTP calls.
 */
package com.sytavex.services;

import com.sytavex.databases.H2JDBC;
import com.sytavex.domains.Group;
import com.sytavex.utils.Config;
import com.sytavex.utils.HTTP;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupService {

    private static final Logger logger = LoggerFactory.getLogger(GroupService.class);

    /**
     * Returns null without writing when the group has no distinguished name, or when a stored row
     * with the same distinguished name has an equal hashCode. Otherwise it returns the result of
     * updateGroup or createGroup.
     */
    public Group upsertGroup(Group group){
        if (group.getDistinguishedName() == null || group.getDistinguishedName().isEmpty()){
            return null;
        }
        Group existingGroup = getGroup(group.getDistinguishedName());
        // Equal hash codes are taken to mean nothing changed, so the row and its dirty flag stay
        // as they are.
        if (existingGroup != null && existingGroup.hashCode()== group.hashCode()){
            return null;
        }
        if (existingGroup != null){
            return updateGroup(group);
        }
        return createGroup(group);
    }

    /**
     * Inserts a new row; workhub_id stays NULL so createRemoteGroups will later post it, and dirty
     * takes its TRUE default. Returns null if the insert fails, e.g. on a duplicate distinguished
     * name.
     */
    public Group createGroup(Group group){
        try{
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            String INSERT_GROUP_SQL = "INSERT INTO groups (distinguished_name, name, last_update_time, description) VALUES (?, ?, ?, ?);";

            PreparedStatement preparedStatement=conn.prepareStatement(INSERT_GROUP_SQL);
            preparedStatement.setString(1, group.getDistinguishedName());
            preparedStatement.setString(2, group.getName());
            preparedStatement.setString(3, group.getLastUpdateTime());
            preparedStatement.setString(4, group.getDescription());
            logger.debug(preparedStatement.toString());
            preparedStatement.executeUpdate();

            preparedStatement.close();
            return group;
        }
        catch(SQLException e){
            e.printStackTrace();
            return null;
        }
        finally{
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Overwrites name, description and update time and marks the row dirty again, keeping
     * workhub_id. A distinguished name with no row updates nothing, yet the group is still
     * returned.
     */
    public Group updateGroup(Group group){
        try{
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            String UPDATE_GROUP_SQL = "UPDATE groups SET name=?, last_update_time=?, dirty=true, description=? WHERE distinguished_name=?;";

            PreparedStatement preparedStatement = conn.prepareStatement(UPDATE_GROUP_SQL);
            preparedStatement.setString(1, group.getName());
            preparedStatement.setString(2, group.getLastUpdateTime());
            preparedStatement.setString(3, group.getDescription());
            preparedStatement.setString(4, group.getDistinguishedName());
            logger.debug(preparedStatement.toString());
            preparedStatement.executeUpdate();

            preparedStatement.close();
            return group;
        }
        catch(SQLException e){
            e.printStackTrace();
            return null;
        }
        finally{
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Stores the remote id on the group whose distinguished_name matches; an unknown name changes
     * nothing, and failures are only printed.
     */
    public void updateGroupWithWorkhubId(String distinguished_name, String workhubId){
        try{
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            String UPDATE_GROUP_SQL = "UPDATE groups SET workhub_id=? WHERE distinguished_name=?;";

            PreparedStatement preparedStatement = conn.prepareStatement(UPDATE_GROUP_SQL);
            preparedStatement.setString(1, workhubId);
            preparedStatement.setString(2, distinguished_name);
            logger.debug(preparedStatement.toString());
            preparedStatement.executeUpdate();

            preparedStatement.close();
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        finally{
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Returns the row for this distinguished name, or null when there is none or the query fails.
     */
    public Group getGroup(String distinguished_name){
        Group group = null;
        try{
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            String SELECT_GROUP_SQL = "SELECT * FROM groups WHERE distinguished_name=?;";

            PreparedStatement preparedStatement=conn.prepareStatement(SELECT_GROUP_SQL);
            preparedStatement.setString(1, distinguished_name);
            logger.debug(preparedStatement.toString());

            ResultSet results =preparedStatement.executeQuery();
            if (results.next()){
                group = new Group();
                group.setDistinguishedName(results.getString("distinguished_name"));
                group.setName(results.getString("name"));
                group.setWorkhubId(results.getString("workhub_id"));
                group.setLastUpdateTime(results.getString("last_update_time"));
                group.setDescription(results.getString("description"));
            }

            results.close();
            preparedStatement.close();
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        finally{
            H2JDBC.getInstance().closeConnection();
        }
        return group;
    }

    /**
     * name is not a key, so when several groups share a name, the first row the database returns
     * wins.
     */
    public Group getGroupByName(String name){
        Group group = null;
        try{
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();
            String SELECT_GROUP_SQL = "SELECT * FROM groups WHERE name=?;";

            PreparedStatement preparedStatement=conn.prepareStatement(SELECT_GROUP_SQL);
            preparedStatement.setString(1, name);
            logger.debug(preparedStatement.toString());

            ResultSet results =preparedStatement.executeQuery();
            if (results.next()){
                group = new Group();
                group.setDistinguishedName(results.getString("distinguished_name"));
                group.setName(results.getString("name"));
                group.setWorkhubId(results.getString("workhub_id"));
                group.setLastUpdateTime(results.getString("last_update_time"));
                group.setDescription(results.getString("description"));
            }

            results.close();
            preparedStatement.close();
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        finally{
            H2JDBC.getInstance().closeConnection();
        }
        return group;
    }

    public List<Group> getGroups(){
        return getGroups(null);
    }

    /**
     * A null or empty search lists all groups; otherwise matching is a case-insensitive substring
     * test on name, e.g. "adm" finds "Domain Admins". A % or _ in the search text acts as a LIKE
     * wildcard. Results are sorted by name, and an error yields the rows read so far.
     */
    public List<Group> getGroups(String searchString){
        List<Group> groups = new ArrayList<>();
        try{
            H2JDBC h2JDBC = H2JDBC.getInstance();
            Connection conn = h2JDBC.createConnection();

            boolean hasSearch = searchString != null && !searchString.isEmpty();
            String SELECT_GROUPS_SQL = null;
            if (!hasSearch){
                SELECT_GROUPS_SQL = "SELECT * FROM groups ORDER BY name";
            } else {
                SELECT_GROUPS_SQL = "SELECT * FROM groups WHERE LOWER(name) LIKE ? ORDER BY name";
            }

            PreparedStatement statement=conn.prepareStatement(SELECT_GROUPS_SQL);
            if (hasSearch){
                statement.setString(1, "%" + searchString.toLowerCase() + "%");
            }
            ResultSet results =statement.executeQuery();

            while (results.next()){
                Group group = new Group();
                group.setDistinguishedName(results.getString("distinguished_name"));
                group.setName(results.getString("name"));
                group.setWorkhubId(results.getString("workhub_id"));
                group.setLastUpdateTime(results.getString("last_update_time"));
                group.setDescription(results.getString("description"));
                groups.add(group);
            }

            results.close();
            statement.close();
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        finally{
            H2JDBC.getInstance().closeConnection();
        }
        return groups;
    }

    /**
     * Fetches the tenant's remote group list and, for each entry with a non-null federatedId,
     * stores its id on the local group whose distinguished name equals that federatedId. HTTP
     * errors are logged and nothing is stored.
     */
    public void getRemoteGroupsAndUpdateWorkhubId(){
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(Config.WORKHUB_API_BASE_URL + Config.TENANT_ID + "/groups");
            HTTP.addDefaultHeaders(httpGet);
            logger.debug("Executing request " + httpGet.getRequestLine());

            // Create a custom response handler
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
            for (int i=0; i < array.length(); i++){
                JSONObject jsonGroup = array.getJSONObject(i);
                // Compared with JSONObject.NULL because a JSON null is held as that sentinel, not
                // as Java null.
                if (jsonGroup.get("federatedId") != JSONObject.NULL) {
                    updateGroupWithWorkhubId(jsonGroup.getString("federatedId"), jsonGroup.getString("id"));
                }
            }
        }
        catch(IOException e){
            logger.error("Error getting token:- " + e.getMessage());
        }
    }


    /**
     * Pages through groups that still lack a workhub_id, ten at a time, and posts each batch. When
     * the response returns an id for every posted group, those rows leave the selection, so the
     * same query yields the next batch. For example, 23 pending groups go out as 10, 10 and 3, and
     * the short last batch ends the loop.
     */
    public void createRemoteGroups(){
        try{
            H2JDBC h2JDBC = H2JDBC.getInstance();

            String SELECT_GROUPS_SQL = "SELECT * FROM groups WHERE workhub_id IS NULL ORDER BY name LIMIT 10;";
            boolean hasMore = true;
            while (hasMore){
                Connection conn = h2JDBC.createConnection();
                PreparedStatement preparedStatement = conn.prepareStatement(SELECT_GROUPS_SQL);
                logger.debug(preparedStatement.toString());

                ResultSet results =preparedStatement.executeQuery();
                JSONArray postGroups = new JSONArray();
                while (results.next()){
                    postGroups.put(new JSONObject()
                            .put("name", results.getString("name"))
                            .put("federatedId", results.getString("distinguished_name"))
                            .put("description", results.getString("description")));
                }

                results.close();
                preparedStatement.close();
                // Closed before posting because createBulkGroups stores ids through
                // updateGroupWithWorkhubId, which closes this thread's connection in its finally;
                // the next pass opens a new one.
                h2JDBC.closeConnection();
                if (postGroups.length() > 0){
                    createBulkGroups(postGroups);
                }
                // A full batch means more rows may remain; fewer than 10, including 0, ends the
                // loop.
                hasMore = (postGroups.length() == 10);
            }
        } catch(SQLException|IOException e){
            // Any SQL or HTTP failure ends the loop, so the remaining batches are not posted in
            // this call.
            logger.error("Error while creating groups:- " + e.getMessage());
        } finally {
            H2JDBC.getInstance().closeConnection();
        }
    }

    /**
     * Posts one batch as a JSON array and stores the id the server returns for each federatedId.
     */
    private void createBulkGroups(JSONArray postGroups) throws ClientProtocolException, IOException {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(Config.WORKHUB_API_BASE_URL + Config.TENANT_ID + "/groups");
        HTTP.addDefaultHeaders(httpPost);
        logger.debug("Executing request " + httpPost.getRequestLine());

        StringEntity entity = new StringEntity(postGroups.toString());
        httpPost.setEntity(entity);

        // Create a custom response handler; on conflict, sync ids of groups that already exist remotely
        ResponseHandler<String> responseHandler = response -> {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                HttpEntity responseEntity = response.getEntity();
                return responseEntity != null ? EntityUtils.toString(responseEntity) : null;
            } else {
                // On 409 the remote list is pulled first, so ids of groups that already exist
                // remotely get stored locally; the exception still follows, and createRemoteGroups
                // stops after this batch.
                if (status == 409){
                    getRemoteGroupsAndUpdateWorkhubId();
                }
                throw new ClientProtocolException("Unexpected response status: " + status);
            }
        };
        String responseBody;
        try (httpclient) {
            responseBody = httpclient.execute(httpPost, responseHandler);
        }
        // The response is read as an array of objects carrying federatedId and id, each pair
        // stored through updateGroupWithWorkhubId.
        JSONArray array = new JSONArray(responseBody);
        for (int i=0; i<array.length(); i++){
            JSONObject group = array.getJSONObject(i);
            updateGroupWithWorkhubId(group.getString("federatedId"), group.getString("id"));
        }
    }

}
