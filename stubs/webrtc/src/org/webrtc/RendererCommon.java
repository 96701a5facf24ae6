/*
 * Stand-in for org.webrtc.RendererCommon of the native WebRTC media engine, which cannot load
 * here: the renderers' scaling types and event listener type.
 */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    /** Never called: no frames are rendered. */
    public interface RendererEvents {}
}
