/*
 * Stand-in for org.webrtc.SurfaceViewRenderer of the native WebRTC media engine, which cannot load
 * here: a SurfaceView that a video track is shown on. It keeps its settings; nothing is drawn.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    EglBase.Context egl;
    boolean mirror, hardwareScaler;
    RendererCommon.ScalingType matchOrientation, mismatchOrientation;

    public SurfaceViewRenderer(Context c) { super(c); }

    public void init(EglBase.Context ctx, RendererCommon.RendererEvents events) { egl = ctx; }

    public void setEnableHardwareScaler(boolean on) { hardwareScaler = on; }

    public void setMirror(boolean m) { mirror = m; }

    public void setScalingType(RendererCommon.ScalingType t) { setScalingType(t, t); }

    public void setScalingType(RendererCommon.ScalingType match, RendererCommon.ScalingType mismatch) {
        matchOrientation = match; mismatchOrientation = mismatch; }

    public void release() { egl = null; }
}
