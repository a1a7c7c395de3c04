/*
 * Stand-in for Discord's webhook endpoint (no outside network here): listens on a loopback port, prints
 * each posted body, and answers 204 as Discord does on success. A path outside /api/webhooks/ gets 404,
 * as an unknown webhook does.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WebhookReceiver {

    private final HttpServer http;
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    private WebhookReceiver(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                boolean known = exchange.getRequestMethod().equals("POST")
                        && exchange.getRequestURI().getPath().startsWith("/api/webhooks/");
                if (known) {
                    bodies.add(body);
                    System.out.println("webhook received: " + body);
                }
                exchange.sendResponseHeaders(known ? 204 : 404, -1);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    /** Listens on 127.0.0.1 at {@code port}; 0 picks a free one. */
    public static WebhookReceiver start(int port) throws IOException {
        return new WebhookReceiver(port);
    }

    /** A webhook URL that this receiver accepts. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/webhooks/1/standin";
    }

    public List<String> bodies() {
        return bodies;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebhookReceiver receiver = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Webhook receiver listening; set discord.webhook-url to " + receiver.url());
    }
}
