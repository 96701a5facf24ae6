/*
 * Stand-in for org.webrtc.EglBase of the native WebRTC media engine, which cannot load here: the
 * shared GL context that renderers and codecs are given. Nothing is drawn.
 */
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context c = new Context() {};
        return new EglBase() {
            public Context getEglBaseContext() { return c; }
            public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
