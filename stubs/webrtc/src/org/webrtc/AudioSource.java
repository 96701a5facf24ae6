/*
 * Stand-in for org.webrtc.AudioSource of the native WebRTC media engine, which cannot load here:
 * the microphone source, with its processing constraints. It records nothing.
 */
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints mc) { constraints = mc; }

    public void dispose() {}
}
