/*
 * Stand-in for org.webrtc.RtpReceiver of the native WebRTC media engine, which cannot load here:
 * the receiving side of a transceiver and the remote track it holds.
 */
package org.webrtc;

public class RtpReceiver {
    MediaStreamTrack track;

    RtpReceiver() {}

    public MediaStreamTrack track() { return track; }
}
