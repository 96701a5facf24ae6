/*
 * Stand-in for org.webrtc.MediaStream of the native WebRTC media engine, which cannot load here:
 * the remote stream (msid) a received track belongs to.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    final String id;

    MediaStream(String id) { this.id = id; }
}
