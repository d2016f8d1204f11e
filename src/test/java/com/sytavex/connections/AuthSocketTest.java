/*
 * Posts a sign-in to the auth server's /stub/authenticate endpoint and reads back, as JSON, what
 * the program answered for that authenticate event. The test stores one user locally with a remote
 * id, starts AuthSocket, and then expects success only for a user who is in both the local table
 * and the directory and gives the right password. Each failure case is told apart by its message.
 */
package com.sytavex.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sytavex.TestProgram;
import com.sytavex.domains.User;
import com.sytavex.services.UserService;
import com.sytavex.stubs.AuthServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AuthSocketTest {

    // what the auth server hears back from the program for an authenticate event
    private static JSONObject signIn(String federatedId, String password) throws Exception {
        // The body carries only federatedId and password; the reply body must be JSON, or the
        // JSONObject constructor throws.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + AuthServer.PORT + "/stub/authenticate"))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("federatedId", federatedId).put("password", password).toString()))
                .build();
        return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void authenticateEventIsAnsweredFromTheLocalTableAndTheDirectory() throws Exception {
        TestProgram.start();
        UserService userService = new UserService();
        userService.upsertUser(LDAPClient.getInstance().getUser("carol@corp.example"));
        // This remote id is what a successful answer must return as workhubId.
        userService.updateLocalUserWithRemoteId("carol@corp.example", "remote-carol", User.State.ACTIVE);
        // The row is stored before the socket starts, so the first event already finds it.
        AuthSocket.getInstance().start();

        JSONObject success = signIn("carol@corp.example", "CarolPassw0rd");
        assertEquals("success", success.getString("status"), success.toString());
        assertEquals("carol@corp.example", success.getString("email"));
        assertEquals("remote-carol", success.getString("workhubId"));

        JSONObject wrongPassword = signIn("carol@corp.example", "guess");
        assertEquals("error", wrongPassword.getString("status"));
        assertEquals("Username or password is incorrect", wrongPassword.getString("message"));
        // An empty password counts as wrong, even though the directory takes a name with an empty
        // password as an anonymous bind that succeeds.
        assertEquals("Username or password is incorrect", signIn("carol@corp.example", "").getString("message"));
        // in the directory, but not in the local table
        assertEquals("User not found", signIn("svc-sync@corp.example", "SyncPassw0rd").getString("message"));
    }
}
