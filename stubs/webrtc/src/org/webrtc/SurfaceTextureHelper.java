/*
 * Stand-in for org.webrtc.SurfaceTextureHelper of the native WebRTC media engine, which cannot
 * load here: the texture a camera capturer would draw into. It holds no texture.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    final String threadName;
    final EglBase.Context egl;

    private SurfaceTextureHelper(String threadName, EglBase.Context egl) { this.threadName = threadName; this.egl = egl; }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context egl) { return new SurfaceTextureHelper(threadName, egl); }

    public void dispose() {}
}
