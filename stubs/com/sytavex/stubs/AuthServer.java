// Stand-in for the auth server (a sign-in service, not rebuilt), on localhost:6000:
// - POST api/v2/auth/token issues a signed JWT carrying tnt (tenant id) and sub to the one right client;
// - api/v2/auth/websocket takes a client with such a token and answers its Phoenix-style phx_join and heartbeat frames;
// - POST stub/authenticate {federatedId, password} sends the connected client an "authenticate" event on the topic
//   it joined and answers with the payload of its "authenticate_response".
package com.sytavex.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONObject;

public class AuthServer extends Handler.Abstract {
    public static final int PORT = 6000;
    public static final String CLIENT_ID = "sytavex-sync";
    public static final String CLIENT_SECRET = "local-client-secret";
    public static final String TENANT_ID = "tenant-1";
    private static final int EXPIRES_IN = 3600; // seconds
    private static final Algorithm SIGNING = Algorithm.HMAC256(UUID.randomUUID().toString());

    private static volatile Channel joined;
    private static volatile CompletableFuture<JSONObject> pendingAnswer;

    public static void listen() throws Exception {
        Server server = new Server(PORT);
        WebSocketUpgradeHandler webSocket = WebSocketUpgradeHandler.from(server, container ->
                container.addMapping("/api/v2/auth/websocket", (request, response, callback) ->
                        tenantOf(Request.extractQueryParameters(request).getValue("access_token")) != null ? new Channel() : null));
        webSocket.setHandler(new AuthServer());
        server.setHandler(webSocket);
        server.start();
    }

    // the tenant a token issued here was made for, or null for any other token
    public static String tenantOf(String token) {
        try {
            return JWT.require(SIGNING).build().verify(token).getClaim("tnt").asString();
        } catch (JWTVerificationException | NullPointerException e) {
            return null;
        }
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String path = Request.getPathInContext(request);
        if (path.equals("/api/v2/auth/token") && request.getMethod().equals("POST")) {
            Fields form = Request.getParameters(request);
            if (!CLIENT_ID.equals(form.getValue("client_id")) || !CLIENT_SECRET.equals(form.getValue("client_secret"))
                    || !"client_credentials".equals(form.getValue("grant_type"))) {
                return StandIns.reply(response, callback, 401, new JSONObject().put("error", "invalid_client"));
            }
            String token = JWT.create().withClaim("tnt", TENANT_ID).withSubject(CLIENT_ID)
                    .withExpiresAt(Instant.now().plusSeconds(EXPIRES_IN)).sign(SIGNING);
            return StandIns.reply(response, callback, 200, new JSONObject().put("accessToken", token).put("expiresIn", EXPIRES_IN));
        }
        if (path.equals("/stub/authenticate") && request.getMethod().equals("POST")) {
            JSONObject credentials = new JSONObject(Content.Source.asString(request));
            return StandIns.reply(response, callback, 200, authenticate(credentials));
        }
        return StandIns.reply(response, callback, 404, new JSONObject().put("error", "not found"));
    }

    // send the joined client an authenticate event and wait for its answer
    private static synchronized JSONObject authenticate(JSONObject credentials) throws Exception {
        for (int i = 0; i < 60 && joined == null; i++) {
            Thread.sleep(500);
        }
        if (joined == null) {
            return new JSONObject().put("error", "no client has joined");
        }
        pendingAnswer = new CompletableFuture<>();
        joined.send(new JSONObject().put("topic", joined.topic).put("event", "authenticate")
                .put("payload", credentials).put("ref", JSONObject.NULL));
        try {
            return pendingAnswer.get(20, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return new JSONObject().put("error", "no authenticate_response");
        }
    }

    @WebSocket
    public static class Channel {
        private Session session;
        private String topic;

        @OnWebSocketMessage
        public void onMessage(Session session, String message) {
            this.session = session;
            JSONObject frame = new JSONObject(message);
            switch (frame.getString("event")) {
                case "phx_join":
                    topic = frame.getString("topic");
                    joined = this;
                    phxReply(frame);
                    break;
                case "heartbeat":
                    phxReply(frame);
                    break;
                case "authenticate_response":
                    if (pendingAnswer != null) {
                        pendingAnswer.complete(frame.getJSONObject("payload"));
                    }
                    break;
                default:
            }
        }

        private void phxReply(JSONObject frame) {
            send(new JSONObject().put("topic", frame.getString("topic")).put("event", "phx_reply")
                    .put("payload", new JSONObject().put("status", "ok").put("response", new JSONObject()))
                    .put("ref", frame.opt("ref")));
        }

        private void send(JSONObject frame) {
            session.sendText(frame.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP);
        }
    }
}
