/*
 * Stand-in for org.webrtc.HardwareVideoEncoderFactory of the native WebRTC media engine, which
 * cannot load here: the device's hardware VP8 and H.264 encoders, read from
 * android.media.MediaCodecList. It encodes nothing.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean h264High;

    /**
     * The EGL context and enableIntelVp8 are ignored here; in WebRTC the context lets encoders
     * take texture frames, and the flag admits Intel VP8 encoders.
     */
    public HardwareVideoEncoderFactory(EglBase.Context egl, boolean enableIntelVp8, boolean enableH264HighProfile) {
        h264High = enableH264HighProfile; }

    public VideoCodecInfo[] getSupportedCodecs() {
        boolean vp8 = false, h264 = false;
        for (MediaCodecInfo i : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!i.isEncoder() || !i.isHardwareAccelerated()) continue;
            for (String t : i.getSupportedTypes()) { vp8 |= t.equalsIgnoreCase("video/x-vnd.on2.vp8"); h264 |= t.equalsIgnoreCase("video/avc"); }
        }
        List<VideoCodecInfo> l = new ArrayList<>();
        if (vp8) l.add(new VideoCodecInfo("VP8", new LinkedHashMap<>()));
        if (h264) {
            if (h264High) l.add(new VideoCodecInfo("H264", h264("640c1f")));
            l.add(new VideoCodecInfo("H264", h264("42e01f")));
        }
        return l.toArray(new VideoCodecInfo[0]);
    }

    static Map<String, String> h264(String profile) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("level-asymmetry-allowed", "1"); p.put("packetization-mode", "1"); p.put("profile-level-id", profile);
        return p;
    }
}
