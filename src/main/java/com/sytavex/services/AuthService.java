/*
 * Fetches and caches a client-credentials access token for calls to the remote API. getAccessToken
 * hands out the cached token until its expiry time passes. After that it posts the client id and
 * secret to the auth endpoint, stores the returned token and lifetime, and passes two claims of
 * the token to Config. The public methods are synchronized on the singleton, so a second caller
 * waits for a running fetch and then finds the fresh token cached.
 */
package com.sytavex.services;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sytavex.utils.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AuthService {
    /**
     * Epoch milliseconds after which the cached token is refetched; 0 forces a fetch on first use.
     */
    private long expireAt = 0;
    private String accessToken = null;
    private static final AuthService instance = new AuthService();

    private AuthService() {
    }

    public static AuthService getInstance() {
        return instance;
    }

    // the service, the auth socket and the window ask for the token side by side
    public synchronized String getAccessToken() {
        // A token is reused up to and including its expiry millisecond.
        if (accessToken != null && expireAt >= System.currentTimeMillis()) {
            return accessToken;
        }
        return doGetAccessToken();
    }

    /**
     * Drops the cached token and fetches a new one at once; the nested synchronized call works
     * because Java monitors are re-entrant.
     */
    public synchronized void resetAccessToken() {
        this.accessToken = null;
        getAccessToken();
    }

    /**
     * Returns null and clears the cached token on any IOException, which includes the
     * ClientProtocolException thrown for a non-2xx status.
     */
    private String doGetAccessToken() {
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("client_id", Config.CLIENT_ID));
            form.add(new BasicNameValuePair("client_secret", Config.CLIENT_SECRET));
            form.add(new BasicNameValuePair("grant_type", "client_credentials"));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);

            HttpPost httpPost = new HttpPost(Config.AUTH_BASE_URL + "api/v2/auth/token");
            httpPost.setEntity(entity);
            System.out.println("Executing request " + httpPost.getRequestLine());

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

            String responseBody = httpclient.execute(httpPost, responseHandler);
            JSONObject json = new JSONObject(responseBody);
            // expiresIn is in seconds: a value of 3600 fetched at time t keeps the token cached
            // until t + 3,600,000 ms.
            this.expireAt = System.currentTimeMillis() + (json.getLong("expiresIn") * 1000);
            this.accessToken = json.getString("accessToken");

            // Reads the token's payload to pass the tnt claim to Config.updateTenantId and the sub
            // claim to Config.updateAuthUserId for later requests.
            DecodedJWT jwt = JWT.decode(accessToken);
            Config.updateTenantId(jwt.getClaim("tnt").asString());
            Config.updateAuthUserId(jwt.getClaim("sub").asString());
            return this.accessToken;
        } catch (IOException e) {
            System.err.println("Error getting token:- " + e.getMessage());
        }
        this.accessToken = null;
        return null;
    }
}
