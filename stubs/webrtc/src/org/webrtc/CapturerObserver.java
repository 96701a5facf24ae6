/*
 * Stand-in for org.webrtc.CapturerObserver of the native WebRTC media engine, which cannot load
 * here: how a capturer tells its source that capture started or stopped.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
}
