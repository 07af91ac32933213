/*
 * Immutable outcome of one radar lookup: SUCCESS carries the response, while UNAVAILABLE and
 * RATE_LIMITED carry none. The no-argument factories return shared instances whose retry delay is
 * 0, while rateLimited(long) builds a new result carrying a delay in milliseconds. Callers branch
 * on getKind and read getResponse only for SUCCESS.
 */
package net.melsanex.packetward.radar;

public final class LookupResult {
    private static final LookupResult UNAVAILABLE = new LookupResult(Kind.UNAVAILABLE, null, 0);
    private static final LookupResult RATE_LIMITED = new LookupResult(Kind.RATE_LIMITED, null, 0);

    private final Kind kind;
    private final RadarResponse response;
    /**
     * Zero unless the result was built by rateLimited(long).
     */
    private final long retryAfterMillis;

    private LookupResult(Kind kind, RadarResponse response, long retryAfterMillis) {
        this.kind = kind;
        this.response = response;
        this.retryAfterMillis = retryAfterMillis;
    }

    public static LookupResult success(RadarResponse response) {
        return new LookupResult(Kind.SUCCESS, response, 0);
    }

    public static LookupResult unavailable() {
        return UNAVAILABLE;
    }

    public static LookupResult rateLimited() {
        return RATE_LIMITED;
    }

    public static LookupResult rateLimited(long retryAfterMillis) {
        return new LookupResult(Kind.RATE_LIMITED, null, retryAfterMillis);
    }

    public Kind getKind() {
        return kind;
    }

    public RadarResponse getResponse() {
        return response;
    }

    public long getRetryAfterMillis() {
        return retryAfterMillis;
    }

    public enum Kind {
        SUCCESS,
        UNAVAILABLE,
        RATE_LIMITED
    }
}
