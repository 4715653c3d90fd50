/*
 * Tests the XML and HTTP helpers. XStreamUtils must round-trip a subscription, writing its enum by
 * constant name. HttpUtils runs inside an embedded Jetty servlet, where it reads XML and text
 * request bodies and sends XML and text answers with the expected status, content type and
 * charset.
 */
package com.atlassian.notifier.core.utils;

import com.atlassian.notifier.core.AuthenticationType;
import com.atlassian.notifier.core.NotificationSubscription;
import com.atlassian.notifier.core.NotificationSubscriptionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HttpUtilsTest {

    @Test
    public void writesEnumsByNameAndReadsObjectsBack() {
        // The password is null here, and only the other three fields are checked after the round
        // trip.
        String xml = XStreamUtils.toXML(new NotificationSubscriptionImpl("http://a.example/", AuthenticationType.TRUSTED_APPS, "bob", null));
        assertTrue(xml, xml.contains("<authenticationType>TRUSTED_APPS</authenticationType>"));
        // fromXML takes no target type: the class comes from the XML itself, and the result is
        // cast.
        NotificationSubscription read = (NotificationSubscription) XStreamUtils.fromXML(xml);
        assertEquals("http://a.example/", read.getUrl());
        assertEquals(AuthenticationType.TRUSTED_APPS, read.getAuthenticationType());
        assertEquals("bob", read.getUsername());
    }

    /**
     * A servlet reads an XML request body back into an object and answers it as XML, and reads a
     * text body and answers it as text.
     */
    @Test
    public void readsRequestBodiesAndSendsResponses() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if ( request.getPathInfo().equals("/xml") ) {
                    // The body is parsed as XML, and the interface is given as the expected type.
                    NotificationSubscription subscription = HttpUtils.receiveXmlRequest(request, NotificationSubscription.class);
                    // The answer is the bare enum, so the XML root is the enum's fully qualified
                    // class name, as the assertion below expects.
                    HttpUtils.sendXmlResponse(response, subscription.getAuthenticationType(), HttpServletResponse.SC_CREATED);
                } else {
                    // Echoes the text body with a prefix, as HTML with status 200.
                    HttpUtils.sendTextResponse(response, "read: " + HttpUtils.receiveTextRequest(request), HttpServletResponse.SC_OK, HttpUtils.CONTENT_HTML);
                }
            }
        }), "/*");
        // Port 0 lets Jetty bind a free port, read back below from the first connector.
        Server server = new Server(0);
        server.setHandler(context);
        server.start();
        try {
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // This XML travels with a text/plain content type, so the servlet must parse the body
            // regardless of that header.
            String subscription = XStreamUtils.toXML(new NotificationSubscriptionImpl("http://a.example/", AuthenticationType.SERAPH, "bob", "pw"));
            assertEquals("201 text/xml;charset=utf-8 <com.atlassian.notifier.core.AuthenticationType>SERAPH</com.atlassian.notifier.core.AuthenticationType>",
                    post(base + "/xml", subscription));
            // Ten thousand characters plus a non-ASCII é check that long bodies are read whole and
            // decoded as UTF-8 in both directions.
            String longText = "x".repeat(10000) + " \u00e9";
            // The content type is lowercased before comparing, so the case of the helper's charset
            // spelling does not matter.
            assertEquals("200 text/html;charset=utf-8 read: " + longText, post(base + "/text", longText));
        } finally {
            server.stop();
        }
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Every request claims UTF-8 text, including the XML one.
        connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on error statuses, so any answer of 400 or more fails the test
        // with an IOException rather than a comparison.
        try (InputStream in = connection.getInputStream()) {
            // The result is the status, the lowercased content type and the body, joined by single
            // spaces.
            return connection.getResponseCode() + " " + connection.getContentType().toLowerCase() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
