/*
 * Stand-in for org.webrtc.Camera2Enumerator of the native WebRTC media engine, which cannot load
 * here. It lists the device's cameras through android.hardware.camera2 (ids and lens facing); its
 * capturers keep their camera and format, report start and stop to the source, and switch between
 * the listed cameras, but open no camera and deliver no frames.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

public class Camera2Enumerator {
    private final CameraManager cm;

    public Camera2Enumerator(Context c) { cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE); }

    public String[] getDeviceNames() {
        try { return cm.getCameraIdList(); } catch (Exception e) { return new String[0]; }
    }

    public boolean isFrontFacing(String name) {
        try { Integer f = cm.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
            return f != null && f == CameraCharacteristics.LENS_FACING_FRONT; } catch (Exception e) { return false; }
    }

    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new Capturer(name);
    }

    final class Capturer implements CameraVideoCapturer {
        String camera;
        int width, height, fps;
        CapturerObserver observer;

        Capturer(String camera) { this.camera = camera; }

        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver o) { observer = o; }
        public void startCapture(int w, int h, int f) { changeCaptureFormat(w, h, f); if (observer != null) observer.onCapturerStarted(true); }
        public void stopCapture() { if (observer != null) observer.onCapturerStopped(); }
        public void changeCaptureFormat(int w, int h, int f) { width = w; height = h; fps = f; }
        public void dispose() { observer = null; }
        public boolean isScreencast() { return false; }

        public void switchCamera(CameraSwitchHandler handler) {
            String[] names = getDeviceNames();
            if (names.length < 2) { if (handler != null) handler.onCameraSwitchError("No camera to switch to"); return; }
            camera = names[(Arrays.asList(names).indexOf(camera) + 1) % names.length];
            if (handler != null) handler.onCameraSwitchDone(isFrontFacing(camera));
        }
    }
}
