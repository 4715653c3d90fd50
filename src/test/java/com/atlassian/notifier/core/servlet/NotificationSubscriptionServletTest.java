/*
 * Drives the subscription servlet over real HTTP against the example host. The path
 * /notifier/RESOURCE/EVENT selects the scope, with * for any, and query parameters carry the
 * subscription fields. The tests check status codes, the XML the servlet returns and that a stored
 * password never appears in it. They also check that non-administrators get 403 and that rejected
 * input gives 404 with the reason in the body.
 */
package com.atlassian.notifier.core.servlet;

import com.atlassian.notifier.core.AuthenticationType;
import com.atlassian.notifier.core.HostTestCase;
import com.atlassian.notifier.core.NotificationSubscription;
import com.atlassian.notifier.core.NotificationSubscriptionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotificationSubscriptionServletTest extends HostTestCase {
    /**
     * Body of the most recent answer, set by call and read by the assertions that follow it.
     */
    private String body;

    /**
     * Calls the servlet as the given user and returns the status; the answer's body is kept.
     */
    private int call(String method, String user, String path, String... parameters) throws IOException {
        StringBuilder query = new StringBuilder();
        // Parameters come as name, value pairs, and only the values are URL-encoded; an odd count
        // throws ArrayIndexOutOfBoundsException.
        for ( int i = 0 ; i < parameters.length ; i += 2 ) {
            query.append(i == 0 ? "?" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
        }
        URL url = new URL("http://127.0.0.1:" + host.getPort() + "/plugins/servlet" + path + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Only the user name changes between calls; the password is always any.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":any").getBytes(StandardCharsets.UTF_8)));
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on status 400 or above, so error answers
        // are read from the error stream, which can be null when there is no body.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return status;
    }

    @Test
    public void administratorManagesSubscriptions() throws IOException {
        // POST and PUT both create a subscription, answering 201.
        assertEquals(201, call("POST", "admin", "/notifier/repo/COMMIT", "url", "http://a.example/", "authenticationType", "HTTP_BASIC", "username", "bob", "password", "secret"));
        assertEquals(201, call("PUT", "admin", "/notifier/repo/COMMIT", "url", "http://b.example/"));

        assertEquals(200, call("GET", "admin", "/notifier/repo/COMMIT"));
        assertTrue(body.contains("<url>http://a.example/</url>") && body.contains("<username>bob</username>") && body.contains("<url>http://b.example/</url>"));
        // The password is stored, as the next line shows, but it is never echoed back.
        assertFalse(body.contains("secret"));
        assertEquals("secret", host.notificationManager.getSubscriptions("repo", "COMMIT").iterator().next().getPassword());

        // A url parameter narrows GET to that one subscription.
        assertEquals(200, call("GET", "admin", "/notifier/repo/COMMIT", "url", "http://b.example/"));
        assertTrue(body.contains("<url>http://b.example/</url>"));
        assertFalse(body.contains("http://a.example/"));

        // DELETE with url removes one subscription, and without it clears the scope.
        assertEquals(204, call("DELETE", "admin", "/notifier/repo/COMMIT", "url", "http://a.example/"));
        assertEquals(1, host.notificationManager.getSubscriptions("repo", "COMMIT").size());
        assertEquals(204, call("DELETE", "admin", "/notifier/repo/COMMIT"));
        assertTrue(host.notificationManager.getSubscriptions("repo", "COMMIT").isEmpty());
    }

    @Test
    public void onlyAdministratorsGetIn() throws IOException {
        host.notificationManager.addSubscription("repo", "COMMIT", new NotificationSubscriptionImpl("http://a.example/", AuthenticationType.NONE, null, null));
        // joe is not an administrator: every method gets 403, and the stored subscription stays.
        assertEquals(403, call("GET", "joe", "/notifier/repo/COMMIT"));
        assertEquals(403, call("POST", "joe", "/notifier/repo/COMMIT", "url", "http://b.example/"));
        assertEquals(403, call("DELETE", "joe", "/notifier/repo/COMMIT"));
        assertEquals(1, host.notificationManager.getSubscriptions("repo", "COMMIT").size());
    }

    @Test
    public void starMeansAnyResourceOrEvent() throws IOException {
        // A * in either position maps to the null, any, scope in the manager.
        assertEquals(201, call("POST", "admin", "/notifier/*/COMMIT", "url", "http://a.example/"));
        assertEquals(201, call("POST", "admin", "/notifier/repo/*", "url", "http://b.example/"));
        NotificationSubscription anyResource = host.notificationManager.getSubscriptions(null, "COMMIT").iterator().next();
        assertEquals("http://a.example/", anyResource.getUrl());
        // With no authenticationType parameter, the subscription gets NONE.
        assertEquals(AuthenticationType.NONE, anyResource.getAuthenticationType());
        assertEquals("http://b.example/", host.notificationManager.getSubscriptions("repo", null).iterator().next().getUrl());
    }

    @Test
    public void badRequestsGet404WithTheReason() throws IOException {
        // A manager validation failure, an unknown type name and a path with fewer than two parts
        // all answer 404 with the reason in the body.
        assertEquals(404, call("POST", "admin", "/notifier/repo/COMMIT", "url", "http://a.example/", "authenticationType", "HTTP_BASIC", "username", "bob"));
        assertTrue(body.contains("Password required for authentication type"));
        assertEquals(404, call("POST", "admin", "/notifier/repo/COMMIT", "url", "http://a.example/", "authenticationType", "KERBEROS"));
        assertTrue(body.contains("Unknown notification type: KERBEROS"));
        assertEquals(404, call("GET", "admin", "/notifier/repo"));
        assertTrue(body.contains("You must specify at least 2 sub resources"));
        // None of the rejected POSTs stored anything.
        assertTrue(host.notificationManager.getSubscriptions("repo", "COMMIT").isEmpty());
    }
}
