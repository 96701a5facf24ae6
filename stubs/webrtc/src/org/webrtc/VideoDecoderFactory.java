/*
 * Stand-in for org.webrtc.VideoDecoderFactory of the native WebRTC media engine, which cannot load
 * here: the video codecs a connection may receive.
 */
package org.webrtc;

public interface VideoDecoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
