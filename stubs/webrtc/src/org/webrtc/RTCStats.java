/*
 * Stand-in for org.webrtc.RTCStats of the native WebRTC media engine, which cannot load here:
 * one stats object (type, id, members) of a report.
 */
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final long timestampUs;
    private final String type, id;
    private final Map<String, Object> members;

    RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs; this.type = type; this.id = id; this.members = members; }

    public String getType() { return type; }
    public String getId() { return id; }
    public Map<String, Object> getMembers() { return members; }

    @Override public String toString() { return type + " " + id + " @" + timestampUs + " " + members; }
}
