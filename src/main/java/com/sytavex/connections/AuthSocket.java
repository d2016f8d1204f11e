/*
 * Keeps one websocket connection open to the auth endpoint and answers credential checks sent over
 * it. run waits until an access token and a tenant domain exist, then opens the socket. While the
 * socket stays open, run sends a heartbeat every 20 seconds; when it closes, run reconnects after
 * a delay that grows with each failed try. The socket's own callback thread joins the tenant's
 * "auth:" channel on open and handles each incoming message, passing authenticate requests to
 * UserService and sending the result back. Message refs come from one counter that both threads
 * share.
 */
package com.sytavex.connections;

import com.sytavex.services.AuthService;
import com.sytavex.services.UserService;
import com.sytavex.utils.Config;
import com.sytavex.utils.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthSocket extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(AuthSocket.class);
    private WebSocketClient webSocketClient;
    /**
     * Ref number for outgoing messages: the channel join always sends 1, later messages take 2, 3
     * and so on, and run sets it back to 1 after each connection ends.
     */
    private long reference = 1;
    /**
     * Multiplies the reconnect delay; set back to 1 whenever a connection is seen open.
     */
    private int reconnectAttempts = 1;

    private static final AuthSocket instance = new AuthSocket();

    private AuthSocket() {
    }

    private static final int KEEP_ALIVE_FREQUENCY = 20; // in seconds
    private static final int RECONNECT_FREQUENCY = 5; // in seconds
    private static final int MAX_RECONNECT_ATTEMPTS_PER_ROUND = 7;

    public static AuthSocket getInstance() {
        return instance;
    }

    public void run() {
        // Polls every 10 seconds until both an access token and a tenant domain are present.
        while (AuthService.getInstance().getAccessToken() == null || Config.TENANT_DOMAIN == null) {
            Util.wait(10);
        }
        while (reconnectAttempts < MAX_RECONNECT_ATTEMPTS_PER_ROUND) {

            connect();

            // WebSocketClient.connect() does not wait for the handshake, so this pause is what
            // lets isOpen() become true; it grows with each try, e.g. 5 s on attempt 1 and 30 s on
            // attempt 6.
            Util.wait(RECONNECT_FREQUENCY * reconnectAttempts);

            // if socket is connected then keep the socket alive
            while (webSocketClient != null && webSocketClient.isOpen()) {
                // A working connection restarts the backoff, so the next failure waits 5 s again.
                reconnectAttempts = 1;
                sendKeepAlive();
                Util.wait(KEEP_ALIVE_FREQUENCY);
            }

            reference = 1;

            // After the sixth failed try the count returns to 1 instead of staying at 7, so the
            // outer condition stays true and the 5 to 30 second cycle repeats.
            if (++reconnectAttempts == MAX_RECONNECT_ATTEMPTS_PER_ROUND) {
                logger.info("Max reconnect attempts reached");
                reconnectAttempts = 1;

            }
        }
        logger.info("Max reconnect attempts reached");
    }

    private void connect() {
        // With no token no client is built and the previous client, if any, is left as it is, so
        // run falls through to the next delay.
        String token = AuthService.getInstance().getAccessToken();
        if (token == null) {
            logger.warn("Token is null");
            return;
        }

        URI uri;

        try {
            // The token goes both in the query string and in the Authorization header below.
            uri = new URI(Config.AUTH_WEBSOCKET_BASE_URL + "api/v2/auth/websocket?access_token=" + token);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.putIfAbsent("Authorization", token);
        headers.putIfAbsent("User-Agent",
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");

        // Callbacks of this anonymous client run on the library's own thread, not on the run
        // thread.
        webSocketClient = new WebSocketClient(uri, headers) {

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                logger.info("Opened");

                // The join is sent from onOpen because the channel can only be joined once the
                // socket is open.
                joinChannel();
            }

            @Override
            public void onMessage(String message) {
                processMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                logger.info("Closed: " + reason);
            }

            @Override
            public void onError(Exception e) {
                logger.info("Error: " + e.getMessage());
            }

            private void joinChannel() {
                // Joins with the fixed ref 1, the value reference is reset to, so getNextReference
                // starts later messages at 2.
                send(
                        new JSONObject()
                                .put("topic", "auth:" + Config.TENANT_DOMAIN)
                                .put("event", "phx_join")
                                .put("payload", "{}")
                                .put("ref", 1)
                                .toString()
                );
            }
        };

        webSocketClient.connect();
    }

    private void processMessage(String message) {
        // Each message needs a string "event" and an object "payload"; org.json throws
        // JSONException otherwise, and it propagates out of onMessage.
        JSONObject json = new JSONObject(message);

        String event = json.getString("event");
        JSONObject payload = json.getJSONObject("payload");

        switch (event) {
            case "phx_reply":
                logger.info("phx_reply: " + message);
                break;
            case "authenticate":

                logger.info("received authenticate request for " + payload.getString("federatedId"));

                // The payload must carry both federatedId and password; a new UserService checks
                // them for each request.
                UserService userService = new UserService();
                Map<String, String> response = userService.authenticateUser(payload.getString("federatedId"), payload.getString("password"));
                logger.info("authenticate status: " + response.get("status"));
                sendAuthenticationResponse(response);
                break;

            default:
                // Any other event only has its payload logged.
                logger.info("Token: " + payload.toString());
        }
    }

    private void sendAuthenticationResponse(Map<String, String> response) {
        JSONObject payload = new JSONObject(response);

        JSONObject authResponse = new JSONObject()
                .put("topic", "auth:" + Config.TENANT_DOMAIN)
                .put("event", "authenticate_response")
                .put("payload", payload)
                .put("ref", getNextReference());

        // Sent from the callback thread, on the client of the current connection.
        webSocketClient.send(authResponse.toString());
    }

    private void sendKeepAlive() {
        logger.info("Sending keep alive");
        // Phoenix channels heartbeat with a fresh ref; run calls it only while the socket is open.
        webSocketClient.send(
                new JSONObject()
                        .put("topic", "phoenix")
                        .put("event", "heartbeat")
                        .put("payload", "{}")
                        .put("ref", getNextReference())
                        .toString()
        );
    }

    // the keep-alive loop and the socket's own thread both send
    private synchronized long getNextReference() {
        // Pre-increment: after a reset to 1, the first value returned is 2.
        return reference += 1;
    }

}
