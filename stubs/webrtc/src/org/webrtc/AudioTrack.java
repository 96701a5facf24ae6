/*
 * Stand-in for org.webrtc.AudioTrack of the native WebRTC media engine, which cannot load here.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }

    @Override public String kind() { return "audio"; }
}
