/*
 * Local server for the app's web hosts in tests. A static block routes every https URL opened
 * through java.net.URL to a JDK HttpServer. Each Hosts instance starts such a server, publishes
 * its port, answers from the answers and delays maps, and records request headers for tests to
 * read, either directly or by polling with await.
 */
package com.dralevik.xdd_10;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import static org.junit.Assert.fail;

/**
 * Serves the app's two web hosts from a JDK HttpServer on 127.0.0.1. The app's https requests go
 * to it as http://127.0.0.1:port/host/path, the port being the "hosts.port" setting, so nothing
 * reaches the real hosts.
 */
public class Hosts {
    static {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // The port is read at each connection, so the most recently created Hosts
                    // receives the traffic.
                    return new URL("http://127.0.0.1:" + System.getProperty("hosts.port") + "/" + u.getHost() + u.getFile())
                            .openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by another class loader's copy of this class; it reads the same setting
        }
    }

    /** Bodies by path; a path with none answers an empty body. */
    public final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /** Milliseconds that a path waits before it answers. */
    public final Map<String, Long> delays = new ConcurrentHashMap<>();
    /** The headers of each request by path and query. */
    public final Map<String, Headers> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    public Hosts() throws IOException {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the delay, so a test can see a request whose answer is still
            // pending. The key includes the query, while answers and delays match on the path
            // alone.
            requests.put(exchange.getRequestURI().toString(), exchange.getRequestHeaders());
            byte[] body = answers.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
            try {
                Thread.sleep(delays.getOrDefault(exchange.getRequestURI().getPath(), 0L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets a delayed answer block only its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("hosts.port", String.valueOf(server.getAddress().getPort()));
    }

    public String url(String path) {
        // Direct http URL that bypasses the https rewrite; for example, url("/img.png") is
        // answered from the "/img.png" entry.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits for a request that a thread of the app makes. */
    public Headers await(String pathAndQuery) throws InterruptedException {
        // Polls at most 100 times at 50 ms intervals, about five seconds in all.
        for (int i = 0; i < 100 && !requests.containsKey(pathAndQuery); i++) {
            Thread.sleep(50);
        }
        if (!requests.containsKey(pathAndQuery)) {
            fail("no request for " + pathAndQuery + " in " + requests.keySet());
        }
        return requests.get(pathAndQuery);
    }

    public void stop() {
        // After this, connections to the port fail, which tests use to make the server
        // unreachable.
        server.stop(0);
    }
}
