/*
 * Stand-in for org.webrtc.DefaultVideoDecoderFactory of the native WebRTC media engine, which
 * cannot load here: software VP8 and H.264 decoding. It decodes nothing.
 */
package org.webrtc;

import java.util.LinkedHashMap;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context egl) {}

    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[]{new VideoCodecInfo("VP8", new LinkedHashMap<>()),
                new VideoCodecInfo("H264", HardwareVideoEncoderFactory.h264("42e01f"))};
    }
}
