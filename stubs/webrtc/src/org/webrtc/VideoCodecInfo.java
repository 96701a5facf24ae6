/*
 * Stand-in for org.webrtc.VideoCodecInfo of the native WebRTC media engine, which cannot load
 * here: a video codec's name and SDP format parameters.
 */
package org.webrtc;

import java.util.Map;

public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) { this.name = name; this.params = params; }
}
