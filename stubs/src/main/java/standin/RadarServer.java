// Stand-in for the threat radar's HTTP API, on 127.0.0.1 only. It answers
// GET /v1/public/indicators/{prefix}?minimumLevel=N from a data file whose lines are
// `address riskLevel expiresAt` (ISO-8601), with Cache-Control, an ETag and 304, and 429 with
// Retry-After once more than the given number of requests arrive within a minute.
// It stops at `stop` on its input or at the end of its input.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HexFormat;
import java.util.StringJoiner;

public final class RadarServer {

    private static final String PATH = "/v1/public/indicators/";

    private final Path data;
    private final int requestsPerMinute;
    private final Deque<Long> recentRequests = new ArrayDeque<>();

    private RadarServer(Path data, int requestsPerMinute) {
        this.data = data;
        this.requestsPerMinute = requestsPerMinute;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: standin.RadarServer <port> <data file> [requests per minute, default 60]");
            System.exit(2);
        }
        RadarServer radar = new RadarServer(Path.of(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 60);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(PATH, exchange -> {
            try {
                radar.answer(exchange);
            } catch (Exception e) {
                System.out.println("Radar: " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Radar stand-in on http://127.0.0.1:" + args[0] + "; type stop to stop");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            System.out.println("Unknown command: " + line);
        }
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws Exception {
        String prefix = exchange.getRequestURI().getPath().substring(PATH.length());
        String query = exchange.getRequestURI().getQuery();
        int minimumLevel = query != null && query.startsWith("minimumLevel=") ? Integer.parseInt(query.substring(13)) : 1;
        long now = System.currentTimeMillis();
        synchronized (recentRequests) {
            while (!recentRequests.isEmpty() && recentRequests.peekFirst() <= now - 60_000) {
                recentRequests.removeFirst();
            }
            recentRequests.addLast(now);
            if (recentRequests.size() > requestsPerMinute) {
                long waitSeconds = (recentRequests.peekFirst() + 60_000 - now) / 1000 + 1;
                System.out.println("Radar: " + prefix + " level " + minimumLevel + " -> 429, retry after " + waitSeconds + " s");
                exchange.getResponseHeaders().set("Retry-After", Long.toString(waitSeconds));
                exchange.sendResponseHeaders(429, -1);
                return;
            }
        }

        StringJoiner body = new StringJoiner(",", "[", "]");
        for (String line : Files.readAllLines(data)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length != 3 || fields[0].startsWith("#")) {
                continue;
            }
            String hex = sha256(InetAddress.getByName(fields[0]).getAddress());
            if (hex.startsWith(prefix) && Integer.parseInt(fields[1]) >= minimumLevel) {
                body.add("{\"suffix\":\"" + hex.substring(prefix.length()) + "\",\"riskLevel\":" + fields[1]
                        + ",\"expiresAt\":\"" + fields[2] + "\"}");
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        String etag = '"' + sha256(bytes).substring(0, 16) + '"';
        exchange.getResponseHeaders().set("Cache-Control", "max-age=60");
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            System.out.println("Radar: " + prefix + " level " + minimumLevel + " -> 304");
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        System.out.println("Radar: " + prefix + " level " + minimumLevel + " -> 200 " + body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
