/*
 * Stand-in for org.webrtc.audio.JavaAudioDeviceModule of the native WebRTC media engine, which
 * cannot load here. It keeps its settings and mute states; it records and plays nothing, so its
 * error callbacks are never called.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String error);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode code, String error);
        void onWebRtcAudioRecordError(String error);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String error);
        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode code, String error);
        void onWebRtcAudioTrackError(String error);
    }

    public static Builder builder(Context c) { return new Builder(c); }

    public static class Builder {
        final Context context;
        boolean hwAec = true, hwNs = true;
        AudioRecordErrorCallback recordErr;
        AudioTrackErrorCallback trackErr;

        Builder(Context c) { context = c; }

        public Builder setUseHardwareAcousticEchoCanceler(boolean on) { hwAec = on; return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean on) { hwNs = on; return this; }
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback cb) { recordErr = cb; return this; }
        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback cb) { trackErr = cb; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(this); }
    }

    final Builder settings;
    boolean speakerMute, micMute, released;

    JavaAudioDeviceModule(Builder b) { settings = b; }

    public void setSpeakerMute(boolean mute) { speakerMute = mute; }
    public void setMicrophoneMute(boolean mute) { micMute = mute; }
    /**
     * Release here only sets a flag, and the setters above still work afterwards; the library's
     * release frees the native audio module instead.
     */
    public void release() { released = true; }
}
