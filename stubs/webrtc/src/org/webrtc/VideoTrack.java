/*
 * Stand-in for org.webrtc.VideoTrack of the native WebRTC media engine, which cannot load here:
 * keeps the sinks (renderers) it is shown on; no frames reach them.
 */
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id) { super(id); }

    @Override public String kind() { return "video"; }

    public void addSink(VideoSink s) { if (s != null) sinks.add(s); }

    public void removeSink(VideoSink s) { sinks.remove(s); }

    @Override public void dispose() { sinks.clear(); }
}
