/*
 * Stand-in for org.webrtc.CameraVideoCapturer of the native WebRTC media engine, which cannot load
 * here: a capturer on one of the device's cameras that can switch to the next one.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Never called: the stand-in opens no camera. */
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String error);
    }

    void switchCamera(CameraSwitchHandler handler);
}
