/*
 * Drives RadarClient through a scripted HTTP engine and a hand-moved clock to check its caching
 * with max-age and ETag, the sharing of one request between lookups of one key, backoff after
 * failures, Retry-After handling, queue overflow, request timeouts and body validation. Each
 * request the client builds is a proxy whose execute call records the request's headers, then
 * takes the next Answer from the queue. Time only moves when a test calls advance, so every expiry
 * is checked to the second.
 */
package net.melsanex.packetward.radar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.covers1624.quack.net.httpapi.EngineRequest;
import net.covers1624.quack.net.httpapi.EngineResponse;
import net.covers1624.quack.net.httpapi.HeaderList;
import net.covers1624.quack.net.httpapi.WebBody;
import net.melsanex.packetward.config.PacketWardConfig;
import net.melsanex.packetward.config.RuntimeConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * RadarClient on an HttpEngine built here: each request takes the next scripted answer, waiting
 * for the test to release it where one is gated, and its headers are kept.
 */
class RadarClientTest {

    /**
     * One valid response entry: its suffix is 59 lowercase characters, so with the five-character
     * prefix abcde it makes 64 hex digits, the length of a SHA-256 digest in hex.
     */
    private static final String ITEM = "{\"suffix\":\"" + "a".repeat(59) + "\",\"riskLevel\":4,\"expiresAt\":\"2030-01-01T00:00:00Z\"}";

    /**
     * A null gate answers at once; headers alternate name and value.
     */
    private record Answer(int status, String body, CountDownLatch gate, String... headers) {
    }

    /**
     * take() blocks, so a request with no scripted answer waits on its worker thread rather than
     * failing.
     */
    private final BlockingQueue<Answer> answers = new LinkedBlockingQueue<>();
    /**
     * Guarded by its own lock, since respond adds to it from worker threads while the test reads
     * it.
     */
    private final List<HeaderList> sent = new ArrayList<>();
    private Instant now = Instant.parse("2026-06-01T12:00:00Z");
    private final Clock clock = new Clock() {
        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }
    };
    /**
     * Four workers, a queue of 128 and a 2000 ms request timeout; tests that need other limits
     * close this one and assign a new one, which close() then shuts.
     */
    private RadarClient client = client(4, 128, 2000);

    private RadarClient client(int threads, int queue, int requestTimeoutMillis) {
        PacketWardConfig file = new PacketWardConfig();
        file.requestTimeoutMillis = requestTimeoutMillis;
        file.connectTimeoutMillis = 100;
        // The bounded queue makes submission fail once every worker is busy and the queue is full,
        // which aFullQueueIsRateLimited relies on.
        ThreadPoolExecutor workers = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(queue));
        return new RadarClient(() -> request(), RuntimeConfig.from(file), clock, workers, Executors.newSingleThreadScheduledExecutor());
    }

    private EngineRequest request() {
        HeaderList headers = new HeaderList();
        // Each request keeps its own header list; any call other than header or execute returns
        // the proxy, so chained builder calls keep working.
        return (EngineRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EngineRequest.class}, (proxy, method, args) -> {
            if (method.getName().equals("header")) {
                headers.add((String) args[0], (String) args[1]);
            }
            return method.getName().equals("execute") ? respond(headers) : proxy;
        });
    }

    private EngineResponse respond(HeaderList requestHeaders) throws InterruptedException {
        synchronized (sent) {
            // Recorded before the answer is taken, so requests() counts a request even while its
            // answer is held by a gate.
            sent.add(requestHeaders);
        }
        Answer answer = answers.take();
        if (answer.gate != null) {
            answer.gate.await();
        }
        HeaderList headers = new HeaderList();
        for (int index = 0; index < answer.headers.length; index += 2) {
            headers.add(answer.headers[index], answer.headers[index + 1]);
        }
        // Only status, headers and body are answered; every other method returns null.
        return (EngineResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EngineResponse.class}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "statusCode" -> answer.status;
                    case "headers" -> headers;
                    case "body" -> WebBody.string(answer.body);
                    default -> null;
                });
    }

    private void answer(int status, String body, String... headers) {
        answers.add(new Answer(status, body, null, headers));
    }

    /**
     * Always key abcde at level 4, waiting for the result.
     */
    private LookupResult.Kind lookup() {
        return client.lookup("abcde", 4).join().getKind();
    }

    private void advance(long seconds) {
        now = now.plus(Duration.ofSeconds(seconds));
    }

    private int requests() {
        synchronized (sent) {
            return sent.size();
        }
    }

    @AfterEach
    void close() {
        client.close();
    }

    @Test
    void cachedForMaxAgeThenRevalidatedWithTheEtag() {
        // Trace: the first lookup makes request 1; at 59 s the entry is still fresh, so the count
        // stays 1; at 60 s it expires and request 2 carries If-None-Match "v1", and the 304 keeps
        // the cached single entry.
        answer(200, "[" + ITEM + "]", "Cache-Control", "max-age=60", "ETag", "\"v1\"");
        assertEquals(1, client.lookup("abcde", 4).join().getResponse().size());
        advance(59);
        assertEquals(1, client.lookup("abcde", 4).join().getResponse().size());
        assertEquals(1, requests());

        advance(1);
        answer(304, "", "Cache-Control", "max-age=60");
        assertEquals(1, client.lookup("abcde", 4).join().getResponse().size());
        assertEquals("\"v1\"", sent.get(1).get("If-None-Match"));
        assertNull(sent.get(0).get("If-None-Match"));

        // The refreshed entry is fresh again, and another level is another key.
        advance(59);
        assertEquals(LookupResult.Kind.SUCCESS, lookup());
        answer(200, "[]");
        // Level 5 does not reuse the abcde level 4 entry, so this is request 3.
        assertEquals(0, client.lookup("abcde", 5).join().getResponse().size());
        assertEquals(3, requests());
    }

    @Test
    void lookupsOfOneKeyShareOneRequest() throws Exception {
        // The gate holds the first request in flight, so the second lookup must find it rather
        // than start its own.
        CountDownLatch release = new CountDownLatch(1);
        answers.add(new Answer(200, "[]", release));
        var first = client.lookup("abcde", 4);
        assertSame(first, client.lookup("abcde", 4));
        release.countDown();
        assertEquals(LookupResult.Kind.SUCCESS, first.get(5, TimeUnit.SECONDS).getKind());
        assertEquals(1, requests());
    }

    @Test
    void failuresBackOffOneTwoFourSeconds() {
        // Trace: request 1 at 0 s fails and blocks for 1 s; request 2 at 1 s fails and blocks
        // until 3 s, so 2 s makes no request; request 3 at 3 s fails and blocks until 7 s, so 6 s
        // still shows 3 requests.
        for (int failure = 0; failure < 3; failure++) {
            answer(500, "");
        }
        assertEquals(LookupResult.Kind.UNAVAILABLE, lookup());
        advance(1);
        assertEquals(LookupResult.Kind.UNAVAILABLE, lookup());
        assertEquals(2, requests());
        advance(1);
        assertEquals(LookupResult.Kind.UNAVAILABLE, lookup());
        assertEquals(2, requests());
        advance(1);
        assertEquals(LookupResult.Kind.UNAVAILABLE, lookup());
        advance(3);
        assertEquals(LookupResult.Kind.UNAVAILABLE, lookup());
        assertEquals(3, requests());
    }

    @Test
    void rateLimitsHonourRetryAfterInSecondsOrAsADateClamped() {
        answer(429, "", "Retry-After", "120");
        assertEquals(LookupResult.Kind.RATE_LIMITED, lookup());
        advance(119);
        assertEquals(LookupResult.Kind.RATE_LIMITED, lookup());
        assertEquals(1, requests());

        advance(1);
        // Built from the test clock, so the date lies exactly 30 s after the current instant.
        String inThirtySeconds = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(now.plusSeconds(30), ZoneOffset.UTC));
        answer(429, "", "Retry-After", inThirtySeconds);
        assertEquals(LookupResult.Kind.RATE_LIMITED, lookup());
        advance(29);
        assertEquals(LookupResult.Kind.RATE_LIMITED, lookup());
        assertEquals(2, requests());

        advance(1);
        answer(429, "", "Retry-After", "900");
        assertEquals(LookupResult.Kind.RATE_LIMITED, lookup());
        advance(300);
        answer(200, "[]");
        assertEquals(LookupResult.Kind.SUCCESS, lookup());
        assertEquals(4, requests());
    }

    @Test
    void aFullQueueIsRateLimited() {
        // One worker and a queue of one: aaaaa holds the worker at its gate, bbbbb fills the
        // queue, and ccccc has no room, so its future is already complete and join does not block.
        client.close();
        client = client(1, 1, 2000);
        CountDownLatch release = new CountDownLatch(1);
        answers.add(new Answer(200, "[]", release));
        answers.add(new Answer(200, "[]", release));
        client.lookup("aaaaa", 4);
        client.lookup("bbbbb", 4);
        assertEquals(LookupResult.Kind.RATE_LIMITED, client.lookup("ccccc", 4).join().getKind());
        // Lets both held requests finish so close() is not left with blocked workers.
        release.countDown();
    }

    @Test
    void aSlowAnswerTimesOutAsUnavailable() {
        client.close();
        client = client(4, 128, 250);
        CountDownLatch release = new CountDownLatch(1);
        // The gate stays shut past the 250 ms timeout; it is opened only after the assertion to
        // free the worker.
        answers.add(new Answer(200, "[]", release));
        assertEquals(LookupResult.Kind.UNAVAILABLE, lookup());
        release.countDown();
    }

    @Test
    void badBodiesAreRejected() {
        // In order: not an array, a 58-character suffix, uppercase hex, risk levels 0 and 6, 4097
        // entries, and one string longer than MAX_RESPONSE_BYTES.
        String[] bodies = {
            "{}",
            "[" + ITEM.replace("a".repeat(59), "a".repeat(58)) + "]",
            "[" + ITEM.replace("a".repeat(59), "A".repeat(59)) + "]",
            "[" + ITEM.replace("\"riskLevel\":4", "\"riskLevel\":0") + "]",
            "[" + ITEM.replace("\"riskLevel\":4", "\"riskLevel\":6") + "]",
            "[" + (ITEM + ",").repeat(4096) + ITEM + "]",
            "[\"" + "a".repeat(RadarClient.MAX_RESPONSE_BYTES) + "\"]",
        };
        for (String body : bodies) {
            answer(200, body, "Cache-Control", "max-age=60");
            assertEquals(LookupResult.Kind.UNAVAILABLE, lookup(), body.substring(0, Math.min(80, body.length())));
            // Past the 60 s max-age, so a body that was wrongly accepted would not be served from
            // cache to the next case.
            advance(61);
        }
    }
}
