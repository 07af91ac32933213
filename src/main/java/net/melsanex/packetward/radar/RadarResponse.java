/*
 * Wraps a parsed indicator list in an unmodifiable view and answers whether any indicator matches
 * a digest for a prefix, level and time; contains scans the list in order and returns false when
 * it is empty.
 */
package net.melsanex.packetward.radar;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public final class RadarResponse {
    private final List<RadarIndicator> indicators;

    public RadarResponse(List<RadarIndicator> indicators) {
        this.indicators = Collections.unmodifiableList(indicators);
    }

    public boolean contains(byte[] digest, String prefix, int minimumLevel, Instant now) {
        for (RadarIndicator indicator : indicators) {
            if (indicator.matches(digest, prefix, minimumLevel, now)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return indicators.size();
    }
}
