/*
 * Stand-in for org.webrtc.audio.AudioDeviceModule of the native WebRTC media engine, which cannot
 * load here: the device's microphone and speaker as a connection uses them.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void setSpeakerMute(boolean mute);
    void setMicrophoneMute(boolean mute);
    void release();
}
