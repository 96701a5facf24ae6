/*
 * Stand-in for org.webrtc.MediaStreamTrack of the native WebRTC media engine, which cannot load
 * here: a local or remote audio or video track (no media flows through it).
 */
package org.webrtc;

public abstract class MediaStreamTrack {
    final String id;
    boolean enabled = true;

    MediaStreamTrack(String id) { this.id = id; }

    public abstract String kind();

    public boolean setEnabled(boolean e) { enabled = e; return true; }

    public void dispose() {}
}
