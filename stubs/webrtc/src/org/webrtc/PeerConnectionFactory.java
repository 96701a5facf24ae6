/*
 * Stand-in for org.webrtc.PeerConnectionFactory of the native WebRTC media engine, which cannot
 * load here. It makes peer connections, tracks and sources, and owns the signalling thread on
 * which every connection's work and callbacks run. No media flows.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context context;
        InitializationOptions(Context c) { context = c; }
        public static Builder builder(Context c) { return new Builder(c); }
        public static class Builder {
            private final Context context;
            Builder(Context c) { context = c; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(context); }
        }
    }

    /**
     * Only marks the factory as initialized; the library's initialize also loads the native
     * engine.
     */
    public static void initialize(InitializationOptions o) { initialized = true; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private AudioDeviceModule adm; private VideoEncoderFactory enc; private VideoDecoderFactory dec;
        public Builder setAudioDeviceModule(AudioDeviceModule a) { adm = a; return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory e) { enc = e; return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory d) { dec = d; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            // The audio device module and decoder factory set above are dropped; only the encoder
            // factory is kept, to list video codecs.
            return new PeerConnectionFactory(enc);
        }
    }

    final VideoEncoderFactory encoders;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread"); t.setDaemon(true); return t; });

    PeerConnectionFactory(VideoEncoderFactory enc) { encoders = enc; }

    void post(Runnable r) {
        try { signaling.execute(() -> { try { r.run(); } catch (RuntimeException e) { e.printStackTrace(); } }); }
        catch (RejectedExecutionException ignored) {}
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration cfg, PeerConnection.Observer obs) {
        return new PeerConnection(this, cfg, obs);
    }

    public AudioSource createAudioSource(MediaConstraints mc) { return new AudioSource(mc); }
    /**
     * Sources are ignored; tracks are not tied to them.
     */
    public AudioTrack createAudioTrack(String id, AudioSource src) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }
    public VideoTrack createVideoTrack(String id, VideoSource src) { return new VideoTrack(id); }

    /** Work already queued still runs; later work is dropped. */
    public void dispose() { signaling.shutdown(); }
}
