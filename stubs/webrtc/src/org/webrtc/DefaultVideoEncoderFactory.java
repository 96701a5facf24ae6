/*
 * Stand-in for org.webrtc.DefaultVideoEncoderFactory of the native WebRTC media engine, which
 * cannot load here: the hardware encoders, then software VP8. It encodes nothing.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final HardwareVideoEncoderFactory hw;

    public DefaultVideoEncoderFactory(EglBase.Context egl, boolean enableIntelVp8, boolean enableH264HighProfile) {
        hw = new HardwareVideoEncoderFactory(egl, enableIntelVp8, enableH264HighProfile); }

    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> l = new ArrayList<>();
        try { for (VideoCodecInfo c : hw.getSupportedCodecs()) if (!c.name.equals("VP8")) l.add(c); } catch (RuntimeException ignored) {}
        l.add(0, new VideoCodecInfo("VP8", new LinkedHashMap<>()));
        return l.toArray(new VideoCodecInfo[0]);
    }
}
