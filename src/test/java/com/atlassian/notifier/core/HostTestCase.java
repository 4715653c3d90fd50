/*
 * Base for tests that need a running host plus a subscriber to deliver to. Before each test a
 * fresh host and subscriber server are started, and after each both are stopped, so no
 * subscription or delivery leaks between tests. Tests register subscriptions whose URLs come from
 * subscriberUrl, trigger notifications, then inspect deliveries directly or through the sorted
 * deliveredPaths.
 */
package com.atlassian.notifier.core;

import com.atlassian.notifier.host.ExampleHost;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the example host, which joins the project's classes as the host application does, and a
 * subscriber on 127.0.0.1 that records what it is sent and answers 500 under /fail.
 */
public abstract class HostTestCase {
    /**
     * One recorded request, with the path, headers and body the subscriber received.
     */
    public static class Delivery {
        public final String path;
        public final Headers headers;
        public final String body;

        Delivery(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    protected ExampleHost host;
    /**
     * It is synchronized because the server's handler thread adds to it while the test thread
     * reads it.
     */
    protected final List<Delivery> deliveries = Collections.synchronizedList(new ArrayList<Delivery>());
    private HttpServer subscriber;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system choose a free port for each test.
        host = new ExampleHost("127.0.0.1", 0, "admin");
        // Port 0 again picks a free port, and subscriberUrl reads the real one back from the bound
        // address.
        subscriber = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        subscriber.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            deliveries.add(new Delivery(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        subscriber.start();
    }

    @After
    public void stopHost() throws Exception {
        subscriber.stop(0);
        host.stop();
    }

    protected String subscriberUrl(String path) {
        return "http://127.0.0.1:" + subscriber.getAddress().getPort() + path;
    }

    protected List<String> deliveredPaths() {
        List<String> paths = new ArrayList<String>();
        for ( Delivery delivery : deliveries ) {
            paths.add(delivery.path);
        }
        // Sorting makes the result independent of the order in which deliveries were recorded.
        Collections.sort(paths);
        return paths;
    }
}
