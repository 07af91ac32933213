/*
 * Fetches indicator lists for a prefix and minimum level from an HTTP radar and returns them as
 * futures of LookupResult. A lookup is served first from a bounded LRU cache, then refused while a
 * rate-limit or failure backoff window is open, then joined to any request already in flight for
 * the same key, and only otherwise handed to a small worker pool. Each new request races a timer:
 * whichever completes the shared future first, under the future's lock, decides the result, and
 * only the worker path writes the cache. Responses are size-checked and validated item by item,
 * ETags allow conditional revalidation, and failures feed an exponential backoff kept under
 * stateLock.
 */
package net.melsanex.packetward.radar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.melsanex.packetward.config.RuntimeConfig;
import net.covers1624.quack.net.httpapi.EngineRequest;
import net.covers1624.quack.net.httpapi.EngineResponse;
import net.covers1624.quack.net.httpapi.HttpEngine;
import net.covers1624.quack.net.httpapi.WebBody;

public final class RadarClient implements RadarLookup {
    /**
     * The system property packetward.apiBase points lookups at another radar, such as a
     * stand-in on this machine.
     */
    public static final String API_BASE = System.getProperty("packetward.apiBase", "https://indicators.example");

    /**
     * Checked against the declared body length before reading and again on the bytes actually
     * streamed.
     */
    static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * A response with more array items than this is rejected as a whole.
     */
    static final int MAX_INDICATORS = 4096;
    static final int MAX_CACHE_ENTRIES = 4096;
    /**
     * Cap on any max-age, so a server asking for 600 seconds gets 300.
     */
    static final long MAX_CACHE_SECONDS = 300;
    /**
     * Used when Retry-After is missing or unparseable; MAX_RATE_LIMIT_MILLIS caps any parsed
     * value.
     */
    static final long DEFAULT_RATE_LIMIT_MILLIS = 60_000;
    static final long MAX_RATE_LIMIT_MILLIS = 5 * 60_000;

    private final HttpEngine engine;
    private final RuntimeConfig config;
    private final Clock clock;
    private final ThreadPoolExecutor workers;
    private final ScheduledExecutorService timer;
    /**
     * One future per cache key while a request runs, so concurrent callers for the same key share
     * it; entries are removed when the future completes.
     */
    private final ConcurrentMap<String, CompletableFuture<LookupResult>> inFlight = new ConcurrentHashMap<>();
    // Access-ordered LRU cache bounded to MAX_CACHE_ENTRIES
    private final Map<String, CacheEntry> cache = new LinkedHashMap<String, CacheEntry>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            // Evicts the least recently accessed entry once a put brings the size to 4097.
            return size() > MAX_CACHE_ENTRIES;
        }
    };
    /**
     * Guards the three fields below; the until values are epoch milliseconds from clock, and 0
     * means no window is open.
     */
    private final Object stateLock = new Object();
    /**
     * Ranges from 0 to 7 and is reset by any success.
     */
    private int consecutiveFailures;
    private long unavailableUntilMillis;
    private long rateLimitedUntilMillis;

    public RadarClient(HttpEngine engine, RuntimeConfig config) {
        this(engine, config, Clock.systemUTC(), workers(), timer());
    }

    /**
     * Lets a caller supply the clock and executors; close shuts down both executors it is given.
     */
    RadarClient(HttpEngine engine, RuntimeConfig config, Clock clock,
                ThreadPoolExecutor workers, ScheduledExecutorService timer) {
        this.engine = engine;
        this.config = config;
        this.clock = clock;
        this.workers = workers;
        this.timer = timer;
    }

    /**
     * Four fixed threads and a queue of 128; with all threads busy and the queue full, execute
     * throws RejectedExecutionException, which lookup reports as rate limited.
     */
    private static ThreadPoolExecutor workers() {
        return new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(128),
            new NamedThreadFactory("PacketWard lookup"),
            new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /**
     * Single thread that fires request timeouts.
     */
    private static ScheduledExecutorService timer() {
        return Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("PacketWard timer"));
    }

    @Override
    public CompletableFuture<LookupResult> lookup(String prefix, int minimumLevel) {
        // Example: prefix "ab" at level 3 gives "ab:3", so one prefix at different levels is
        // cached and deduplicated separately.
        String key = prefix + ':' + minimumLevel;
        long now = clock.millis();
        CacheEntry cached = getCached(key);
        // A fresh hit returns before the backoff checks, so cached answers keep flowing while the
        // radar is rate limited or failing.
        if (cached != null && cached.isFresh(now)) {
            return CompletableFuture.completedFuture(LookupResult.success(cached.response));
        }
        synchronized (stateLock) {
            // Rate limiting is checked first, so when both windows are open the caller sees
            // RATE_LIMITED.
            if (now < rateLimitedUntilMillis) {
                return CompletableFuture.completedFuture(LookupResult.rateLimited());
            }
            if (now < unavailableUntilMillis) {
                return CompletableFuture.completedFuture(LookupResult.unavailable());
            }
        }
        // The plain get is a fast path; putIfAbsent below settles the race when two callers miss
        // together, and the loser returns the winner's future.
        CompletableFuture<LookupResult> existing = inFlight.get(key);
        if (existing != null) {
            return existing;
        }

        CompletableFuture<LookupResult> future = new CompletableFuture<>();
        CompletableFuture<LookupResult> previous = inFlight.putIfAbsent(key, future);
        if (previous != null) {
            return previous;
        }

        // Completes the lookup as unavailable if the request takes longer than the configured timeout
        ScheduledFuture<?> timeout = timer.schedule(new Runnable() {
            @Override
            public void run() {
                // The timer and the worker both complete the future only inside synchronized
                // (future) after checking isDone, so they never both record state for one lookup,
                // and a worker that loses to the timeout is dropped without touching the cache.
                synchronized (future) {
                    if (!future.isDone()) {
                        recordUnavailable();
                        future.complete(LookupResult.unavailable());
                    }
                }
            }
        }, config.getRequestTimeoutMillis(), TimeUnit.MILLISECONDS);
        // Runs on whichever thread completes the future; remove(key, future) removes only this
        // future, so a newer request for the same key stays registered.
        future.whenComplete((result, error) -> {
            timeout.cancel(false);
            inFlight.remove(key, future);
        });

        try {
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    // An expired entry is still used for conditional revalidation via its ETag
                    RequestResult result = request(prefix, minimumLevel, cached);
                    synchronized (future) {
                        if (future.isDone()) {
                            return;
                        }
                        // The cache is written only when the worker wins the race: a 304 stores
                        // the refreshed entry and a 200 stores a new one.
                        if (result.cacheEntry != null) {
                            putCached(key, result.cacheEntry);
                        }
                        // SUCCESS clears the failure backoff, RATE_LIMITED opens the rate window,
                        // and anything else lengthens the failure backoff.
                        if (result.lookupResult.getKind() == LookupResult.Kind.SUCCESS) {
                            recordSuccess();
                        } else if (result.lookupResult.getKind() == LookupResult.Kind.RATE_LIMITED) {
                            recordRateLimited(result.lookupResult.getRetryAfterMillis());
                        } else {
                            recordUnavailable();
                        }
                        future.complete(result.lookupResult);
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The pool rejected the task, so the lookup reports rate limited without opening a
            // rate window; whenComplete then cancels the pending timer.
            synchronized (future) {
                if (!future.isDone()) {
                    future.complete(LookupResult.rateLimited());
                }
            }
        }
        return future;
    }

    private RequestResult request(String prefix, int minimumLevel, CacheEntry stale) {
        String url = API_BASE + "/v1/public/indicators/" + prefix + "?minimumLevel=" + minimumLevel;
        try {
            EngineRequest request = engine.newRequest()
                .method("GET", null)
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "PacketWard/1");
            // Only a cached entry that has an ETag makes the request conditional.
            if (stale != null && stale.etag != null) {
                request.header("If-None-Match", stale.etag);
            }
            try (EngineResponse response = request.execute()) {
                int status = response.statusCode();
                // The parsed Retry-After travels in the result, and the worker turns it into a
                // rate window.
                if (status == 429) {
                    return RequestResult.only(LookupResult.rateLimited(parseRetryAfter(response)));
                }
                if (status == 304) {
                    // A 304 with nothing cached has no body to reuse, so it counts as a failure.
                    if (stale == null) {
                        return RequestResult.only(LookupResult.unavailable());
                    }
                    // Without Cache-Control the previous max-age is reused, so an entry cached for
                    // 120 seconds gets another 120.
                    long seconds = cacheSeconds(response, stale.maxAgeSeconds);
                    CacheEntry entry = stale.refresh(clock.millis(), seconds, header(response, "ETag"));
                    return new RequestResult(LookupResult.success(entry.response), entry);
                }
                if (status != 200) {
                    return RequestResult.only(LookupResult.unavailable());
                }

                RadarResponse parsed = parseBody(response.body());
                // With no Cache-Control the fallback 0 makes the entry stale at once, yet it is
                // still cached so its ETag can revalidate on the next lookup.
                long maxAge = cacheSeconds(response, 0);
                CacheEntry entry = new CacheEntry(
                    parsed,
                    cleanEtag(header(response, "ETag")),
                    clock.millis() + TimeUnit.SECONDS.toMillis(maxAge),
                    maxAge
                );
                return new RequestResult(LookupResult.success(parsed), entry);
            }
        } catch (Exception ignored) {
            // Any failure, including network errors and the validation errors thrown from
            // parseBody, becomes unavailable and lengthens the backoff.
            return RequestResult.only(LookupResult.unavailable());
        }
    }

    private RadarResponse parseBody(WebBody body) throws IOException {
        // Refuses a body whose declared length is over the cap before opening it; readBounded
        // enforces the same cap on the bytes actually read.
        if (body == null || body.length() > MAX_RESPONSE_BYTES) {
            throw new IOException("Missing or oversized response body");
        }
        byte[] bytes;
        try (InputStream in = body.open()) {
            bytes = readBounded(in);
        }
        JsonElement root;
        try {
            // Gson reports syntax errors as runtime exceptions; rethrowing them as IOException
            // keeps every parse failure on the same path.
            root = new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new IOException("Malformed response JSON", e);
        }
        if (!root.isJsonArray()) {
            throw new IOException("Response is not an array");
        }
        JsonArray array = root.getAsJsonArray();
        // The item count is checked before the list is allocated, so a huge array is refused up
        // front.
        if (array.size() > MAX_INDICATORS) {
            throw new IOException("Too many response items");
        }
        List<RadarIndicator> indicators = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                throw new IOException("Invalid response item");
            }
            JsonObject object = element.getAsJsonObject();
            String suffix = requiredString(object, "suffix");
            int riskLevel = requiredInt(object, "riskLevel");
            Instant expiresAt = parseInstant(requiredString(object, "expiresAt"));
            // A suffix must be exactly 59 lowercase hex characters and riskLevel 1 to 5; one bad
            // item fails the whole response.
            if (suffix.length() != 59 || !isLowerHex(suffix) || riskLevel < 1 || riskLevel > 5) {
                throw new IOException("Invalid response item fields");
            }
            indicators.add(new RadarIndicator(suffix, riskLevel, expiresAt));
        }
        return new RadarResponse(indicators);
    }

    private static byte[] readBounded(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int count;
        int total = 0;
        // Throws as soon as the running total passes the cap, so reading never goes more than one
        // 8192-byte block past it.
        while ((count = in.read(block)) != -1) {
            total += count;
            if (total > MAX_RESPONSE_BYTES) {
                throw new IOException("Response body exceeds limit");
            }
            buffer.write(block, 0, count);
        }
        return buffer.toByteArray();
    }

    private static String requiredString(JsonObject object, String name) throws IOException {
        // Only a JSON string passes; a number, object or null under this name counts as missing.
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IOException("Missing " + name);
        }
        return element.getAsString();
    }

    private static int requiredInt(JsonObject object, String name) throws IOException {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IOException("Missing " + name);
        }
        // Conversion failures become IOException like every other validation error, and the range
        // check follows in parseBody.
        try {
            return element.getAsInt();
        } catch (NumberFormatException e) {
            throw new IOException("Invalid " + name, e);
        }
    }

    private static Instant parseInstant(String value) throws IOException {
        try {
            // Tries an ISO-8601 time with an offset first and falls back to Instant.parse; if both
            // fail the item is invalid.
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException first) {
            try {
                return Instant.parse(value);
            } catch (DateTimeParseException second) {
                throw new IOException("Invalid expiry", second);
            }
        }
    }

    private static boolean isLowerHex(String value) {
        for (int i = 0; i < value.length(); i++) {
            char digit = value.charAt(i);
            // Uppercase A-F and every other character fail; the caller checks the length
            // separately.
            if ((digit < '0' || digit > '9') && (digit < 'a' || digit > 'f')) {
                return false;
            }
        }
        return true;
    }

    // Accepts either delta-seconds or an HTTP date, clamped to [1s, MAX_RATE_LIMIT_MILLIS]
    private long parseRetryAfter(EngineResponse response) {
        String header = header(response, "Retry-After");
        if (header == null) {
            return DEFAULT_RATE_LIMIT_MILLIS;
        }
        long millis;
        try {
            // Examples: "120" gives 120000 ms, "0" gives 0 and is raised to 1000, "900" gives
            // 900000 and is lowered to 300000; TimeUnit saturates rather than overflowing on huge
            // values.
            millis = TimeUnit.SECONDS.toMillis(Long.parseLong(header.trim()));
        } catch (NumberFormatException first) {
            try {
                Instant retryAt = ZonedDateTime.parse(header.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                // A date already past gives a negative delta, which the clamp turns into 1000.
                millis = retryAt.toEpochMilli() - clock.millis();
            } catch (DateTimeParseException second) {
                millis = DEFAULT_RATE_LIMIT_MILLIS;
            }
        }
        return Math.max(1000, Math.min(MAX_RATE_LIMIT_MILLIS, millis));
    }

    private static long cacheSeconds(EngineResponse response, long fallback) {
        String header = header(response, "Cache-Control");
        if (header == null) {
            // With no header the fallback is clamped to 0 through 300.
            return Math.min(MAX_CACHE_SECONDS, Math.max(0, fallback));
        }
        // The first max-age directive wins; a malformed value, or a header with no max-age such as
        // "no-cache", means 0 seconds. Example: "public, MAX-AGE=60" lowercases to max-age=60 and
        // yields 60.
        for (String part : header.split(",")) {
            String trimmed = part.trim().toLowerCase(Locale.ROOT);
            if (trimmed.startsWith("max-age=")) {
                try {
                    return Math.min(MAX_CACHE_SECONDS, Math.max(0, Long.parseLong(trimmed.substring(8))));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static String header(EngineResponse response, String name) {
        // A null header map reads as every header being absent.
        return response.headers() == null ? null : response.headers().get(name);
    }

    // Rejects overly long ETags and ones that could inject extra header lines
    private static String cleanEtag(String etag) {
        if (etag == null || etag.length() > 256 || etag.indexOf('\r') >= 0 || etag.indexOf('\n') >= 0) {
            return null;
        }
        return etag;
    }

    private CacheEntry getCached(String key) {
        // Locked even for get, because in access order get reorders the map.
        synchronized (cache) {
            return cache.get(key);
        }
    }

    private void putCached(String key, CacheEntry entry) {
        synchronized (cache) {
            cache.put(key, entry);
        }
    }

    private void recordSuccess() {
        synchronized (stateLock) {
            // Clears the failure window but leaves any rate-limit window running.
            consecutiveFailures = 0;
            unavailableUntilMillis = 0;
        }
    }

    // Exponential backoff: 1, 2, 4, ... seconds, capped at 60 seconds
    private void recordUnavailable() {
        synchronized (stateLock) {
            // Trace: failures 1 to 6 give 1, 2, 4, 8, 16 and 32 seconds; the 7th and later give
            // 64, capped to 60. Capping the counter at 7 keeps the shift small, and Math.max below
            // means a new failure never shortens a window already open.
            consecutiveFailures = Math.min(7, consecutiveFailures + 1);
            long seconds = Math.min(60, 1L << (consecutiveFailures - 1));
            unavailableUntilMillis = Math.max(unavailableUntilMillis, clock.millis() + TimeUnit.SECONDS.toMillis(seconds));
        }
    }

    private void recordRateLimited(long retryAfterMillis) {
        // The shared rateLimited() result carries 0, so only a 429 with its parsed delay opens a
        // window.
        if (retryAfterMillis <= 0) {
            return;
        }
        synchronized (stateLock) {
            rateLimitedUntilMillis = Math.max(rateLimitedUntilMillis, clock.millis() + retryAfterMillis);
        }
    }

    @Override
    public void close() {
        // Interrupts running requests and drops all cached and pending state. Lookups still
        // pending complete as unavailable, so no caller waits on a dropped task or timeout.
        workers.shutdownNow();
        timer.shutdownNow();
        // complete does nothing to futures already done; each completed future's handler also
        // removes it from inFlight, which ConcurrentHashMap iteration tolerates.
        for (CompletableFuture<LookupResult> pending : inFlight.values()) {
            pending.complete(LookupResult.unavailable());
        }
        inFlight.clear();
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Holds the response, its ETag, an absolute freshness deadline and the max-age it was given,
     * which a later 304 without Cache-Control reuses.
     */
    private static final class CacheEntry {
        private final RadarResponse response;
        private final String etag;
        private final long freshUntilMillis;
        private final long maxAgeSeconds;

        private CacheEntry(RadarResponse response, String etag, long freshUntilMillis, long maxAgeSeconds) {
            this.response = response;
            this.etag = etag;
            this.freshUntilMillis = freshUntilMillis;
            this.maxAgeSeconds = maxAgeSeconds;
        }

        private boolean isFresh(long now) {
            return now < freshUntilMillis;
        }

        /**
         * Keeps the body, extends freshness from now, and keeps the old ETag when the new one is
         * missing or rejected by cleanEtag.
         */
        private CacheEntry refresh(long now, long maxAgeSeconds, String newEtag) {
            return new CacheEntry(
                response,
                cleanEtag(newEtag) == null ? etag : cleanEtag(newEtag),
                now + TimeUnit.SECONDS.toMillis(maxAgeSeconds),
                maxAgeSeconds
            );
        }
    }

    /**
     * Pairs the answer for the caller with an optional entry to cache; only() means nothing is
     * cached.
     */
    private static final class RequestResult {
        private final LookupResult lookupResult;
        private final CacheEntry cacheEntry;

        private RequestResult(LookupResult lookupResult, CacheEntry cacheEntry) {
            this.lookupResult = lookupResult;
            this.cacheEntry = cacheEntry;
        }

        private static RequestResult only(LookupResult lookupResult) {
            return new RequestResult(lookupResult, null);
        }
    }

    /**
     * Makes daemon threads named like "PacketWard lookup 1", so they do not keep the JVM alive.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        private NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + ' ' + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
