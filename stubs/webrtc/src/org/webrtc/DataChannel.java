/*
 * Stand-in for org.webrtc.DataChannel of the native WebRTC media engine, which cannot load here.
 * Only its type appears (PeerConnection.Observer.onDataChannel); no data channels are made.
 */
package org.webrtc;

public class DataChannel {
    private DataChannel() {}
}
