/*
 * Stand-in for org.webrtc.RTCStatsReport of the native WebRTC media engine, which cannot load
 * here: the stats objects of one getStats call, by id.
 */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) { this.timestampUs = timestampUs; this.stats = stats; }

    public Map<String, RTCStats> getStatsMap() { return stats; }

    @Override public String toString() { return "@" + timestampUs + " " + stats.values(); }
}
