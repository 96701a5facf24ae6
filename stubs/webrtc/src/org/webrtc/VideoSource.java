/*
 * Stand-in for org.webrtc.VideoSource of the native WebRTC media engine, which cannot load here:
 * the source a capturer feeds through its CapturerObserver (no frames arrive).
 */
package org.webrtc;

public class VideoSource {
    final boolean screencast;
    boolean capturing;
    private final CapturerObserver observer = new CapturerObserver() {
        public void onCapturerStarted(boolean ok) { capturing = ok; }
        public void onCapturerStopped() { capturing = false; }
    };

    VideoSource(boolean screencast) { this.screencast = screencast; }

    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() { capturing = false; }
}
