package org.valnefen.planningcenterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Loopback HTTP receiver for the OAuth callback. The login page redirects the browser to the
 * redirect URI, and the verifier in that request is handed to the thread waiting in waitForCode.
 */
public class OAuthTokenReceiverServer
{
    private static final String CALLBACK_PATH = "/Callback";

    private final CountDownLatch received = new CountDownLatch(1);
    private HttpServer server;
    private String verifier;

    /**
     * Starts the receiver on a free loopback port the first time it is called.
     */
    public synchronized String getRedirectUri()
            throws IOException
    {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext(CALLBACK_PATH, this::handle);
            server.start();
        }
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + CALLBACK_PATH;
    }

    /**
     * Blocks until the callback arrives and returns its oauth_verifier.
     */
    public String waitForCode()
            throws IOException
    {
        try {
            received.await();
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
        if (verifier == null) {
            throw new IOException("The callback carried no oauth_verifier");
        }
        return verifier;
    }

    public synchronized void stop()
    {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange)
            throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("oauth_verifier=")) {
                    verifier = URLDecoder.decode(param.substring("oauth_verifier=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        byte[] body = "<html><body>Received verification code. You may now close this window.</body></html>"
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        received.countDown();
    }
}
