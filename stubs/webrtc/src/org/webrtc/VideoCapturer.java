/*
 * Stand-in for org.webrtc.VideoCapturer of the native WebRTC media engine, which cannot load here:
 * a frame source for a VideoSource.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);
    void startCapture(int width, int height, int fps);
    void stopCapture();
    void changeCaptureFormat(int width, int height, int fps);
    void dispose();
    boolean isScreencast();
}
