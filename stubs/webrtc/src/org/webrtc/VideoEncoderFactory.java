/*
 * Stand-in for org.webrtc.VideoEncoderFactory of the native WebRTC media engine, which cannot load
 * here: the video codecs a connection may offer.
 */
package org.webrtc;

public interface VideoEncoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
