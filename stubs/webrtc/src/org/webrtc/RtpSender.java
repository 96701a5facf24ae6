/*
 * Stand-in for org.webrtc.RtpSender of the native WebRTC media engine, which cannot load here:
 * the sending side of a transceiver, its track and its encoding limits (nothing is sent).
 */
package org.webrtc;

public class RtpSender {
    MediaStreamTrack track;
    String stream;
    private RtpParameters params = new RtpParameters();

    RtpSender() {}

    public MediaStreamTrack track() { return track; }

    public RtpParameters getParameters() { return params; }

    public boolean setParameters(RtpParameters p) { params = p; return true; }
}
