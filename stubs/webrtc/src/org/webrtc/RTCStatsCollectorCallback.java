/*
 * Stand-in for org.webrtc.RTCStatsCollectorCallback of the native WebRTC media engine, which
 * cannot load here: receives the report of PeerConnection.getStats.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
