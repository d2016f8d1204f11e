// Stand-in for the Workhub tenant API on localhost:4000, in memory, with only the calls the program makes:
// GET/POST api/tenants/{tenant}/groups, GET/POST api/tenants/{tenant}/users, PUT api/tenants/{tenant}/users/{id}
// and PUT api/tenants/{tenant}/hierarchy. It takes only a token that AuthServer issued for that tenant.
package com.sytavex.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkhubApi extends Handler.Abstract {
    public static final int PORT = 4000;
    // by id, in the order they were created
    private static final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static int hierarchyUpdates = 0;

    public static void listen() throws Exception {
        Server server = new Server(PORT);
        server.setHandler(new WorkhubApi());
        server.start();
    }

    public static synchronized List<JSONObject> groups() {
        return new ArrayList<>(groups.values());
    }

    public static synchronized List<JSONObject> users() {
        return new ArrayList<>(users.values());
    }

    public static synchronized int hierarchyUpdates() {
        return hierarchyUpdates;
    }

    @Override
    public synchronized boolean handle(Request request, Response response, Callback callback) throws Exception {
        // api/tenants/{tenant}/{collection}[/{id}]
        String[] path = Request.getPathInContext(request).split("/");
        String authorization = request.getHeaders().get(HttpHeader.AUTHORIZATION);
        String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
        if (path.length < 5 || !path[3].equals(AuthServer.tenantOf(token))) {
            return StandIns.reply(response, callback, 401, new JSONObject().put("error", "unauthorized"));
        }
        String route = request.getMethod() + " " + path[4] + (path.length > 5 ? "/id" : "");
        switch (route) {
            case "GET groups":
                return StandIns.reply(response, callback, 200, new JSONArray(groups.values()));
            case "POST groups":
                return create(groups, "federatedId", new JSONArray(Content.Source.asString(request)), response, callback);
            case "GET users":
                return StandIns.reply(response, callback, 200, new JSONArray(users.values()));
            case "POST users":
                return create(users, "email", new JSONArray(Content.Source.asString(request)), response, callback);
            case "PUT users/id":
                JSONObject user = users.get(path[5]);
                if (user == null) {
                    return StandIns.reply(response, callback, 404, new JSONObject().put("error", "no such user"));
                }
                JSONObject changes = new JSONObject(Content.Source.asString(request));
                for (String key : changes.keySet()) {
                    user.put(key, changes.get(key));
                }
                user.put("id", path[5]);
                return StandIns.reply(response, callback, 200, user);
            case "PUT hierarchy":
                hierarchyUpdates++;
                return StandIns.reply(response, callback, 200, new JSONObject().put("status", "ok").put("users", users.size()));
            default:
                return StandIns.reply(response, callback, 404, new JSONObject().put("error", "not found"));
        }
    }

    // store each new item under a new id; a conflict when one with the same key exists already
    private static boolean create(Map<String, JSONObject> store, String key, JSONArray items, Response response, Callback callback) {
        for (int i = 0; i < items.length(); i++) {
            Object value = items.getJSONObject(i).opt(key);
            if (store.values().stream().anyMatch(existing -> existing.opt(key).equals(value))) {
                return StandIns.reply(response, callback, 409, new JSONObject().put("error", key + " exists: " + value));
            }
        }
        JSONArray created = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i).put("id", UUID.randomUUID().toString());
            store.put(item.getString("id"), item);
            created.put(item);
        }
        return StandIns.reply(response, callback, 201, created);
    }
}
