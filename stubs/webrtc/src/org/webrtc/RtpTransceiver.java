/*
 * Stand-in for org.webrtc.RtpTransceiver of the native WebRTC media engine, which cannot load
 * here: one m-section (mid) of a connection, with its sender and receiver.
 */
package org.webrtc;

public class RtpTransceiver {
    final String kind;
    String mid;
    final RtpSender sender = new RtpSender();
    final RtpReceiver receiver = new RtpReceiver();

    RtpTransceiver(String kind) { this.kind = kind; }

    public RtpReceiver getReceiver() { return receiver; }
}
