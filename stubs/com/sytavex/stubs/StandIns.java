// Starts the three stand-ins on localhost: Active Directory (ActiveDirectory, port 10389), the auth server
// (AuthServer, port 6000) and the Workhub tenant API (WorkhubApi, port 4000).
package com.sytavex.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class StandIns {
    private static boolean started = false;
    // the directory stand-in itself, for tests that seed it with entries of their own
    public static InMemoryDirectoryServer directory;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        directory = ActiveDirectory.start(new File(System.getProperty("basedir", "."), "stubs/directory.ldif").getPath());
        AuthServer.listen();
        WorkhubApi.listen();
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-ins listening: LDAP localhost:" + ActiveDirectory.PORT
                + ", auth http://localhost:" + AuthServer.PORT + "/, Workhub API http://localhost:" + WorkhubApi.PORT + "/");
    }

    // answer a request with a JSON body
    static boolean reply(Response response, Callback callback, int status, Object json) {
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        Content.Sink.write(response, true, String.valueOf(json), callback);
        return true;
    }
}
