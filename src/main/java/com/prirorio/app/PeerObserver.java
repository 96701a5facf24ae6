/*
 * Reacts to peer-connection events for a CallActivity by writing into its shared fields. The state
 * names go into iceState and connState for the debug line. The ICE state is acted on through
 * runOnUiThread: a connection cancels the pending discCheck and resets restarts, while a
 * disconnect or failure rearms discCheck and schedules recovery, or ends the call. Local
 * candidates that pass Net.lanCandidate are posted to the peer. Remote audio tracks are enabled,
 * and the remote video track is stored in rvt and fed to remoteV, whichever of the three track
 * callbacks delivers it.
 */
package com.prirorio.app;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

class PeerObserver implements PeerConnection.Observer {
    final CallActivity owner;

    PeerObserver(CallActivity o) { owner = o; }

    /**
     * Called on the UI thread; the track is added as a sink only when remoteV exists, and any
     * exception from addSink is swallowed.
     */
    private void attachTrackFromStream(VideoTrack track) {
        try { if (owner.remoteV != null) track.addSink(owner.remoteV); } catch (Exception e) {}
    }

    private void attachTrackFromAddTrack(VideoTrack track) {
        try { if (owner.remoteV != null) track.addSink(owner.remoteV); } catch (Exception e) {}
    }

    private void attachTrackFromTransceiver(VideoTrack track) {
        try { if (owner.remoteV != null) track.addSink(owner.remoteV); } catch (Exception e) {}
    }

    /**
     * Example for FAILED: with connectedOnce true and restarts at 5, recovery is scheduled in 500
     * ms; with restarts at 6, or before any connection, end(true) runs instead.
     */
    private void applyIceState(PeerConnection.IceConnectionState s) {
                    if (s == PeerConnection.IceConnectionState.CONNECTED || s == PeerConnection.IceConnectionState.COMPLETED) {
                        owner.h.removeCallbacks(owner.discCheck);
                        owner.restarts = 0; owner.onConnected();
                    } else if (s == PeerConnection.IceConnectionState.DISCONNECTED) {
                        // Removing before posting leaves only one pending discCheck, so repeated
                        // DISCONNECTED events restart the 35 s countdown instead of stacking.
                        owner.h.removeCallbacks(owner.discCheck); owner.h.postDelayed(owner.discCheck, 35000);
                        // пробуем подлатать быстрым ICE-restart
                        owner.scheduleRecover(3000);
                    } else if (s == PeerConnection.IceConnectionState.FAILED) {
                        // уже соединялись и рестартов меньше 6 — ICE-restart, иначе завершаем
                        if (owner.connectedOnce && owner.restarts < 6) {
                            owner.h.removeCallbacks(owner.discCheck); owner.h.postDelayed(owner.discCheck, 35000);
                            owner.scheduleRecover(500);   // ICE-restart
                        } else owner.end(true);
                    }
                }

    // Запоминаем состояние ICE для отладочной строки и обрабатываем его на UI-потоке.
    public void onIceConnectionChange(final PeerConnection.IceConnectionState s) {
        owner.iceState = s.name();
        owner.runOnUiThread(() -> applyIceState(s));
    }
    public void onIceCandidate(IceCandidate c) {
            // собеседнику уходят только кандидаты, прошедшие Net.lanCandidate
            if (!Net.lanCandidate(c.sdp)) return;
            // Posts mid, m-line index and candidate SDP to owner.peer as a c_ice message.
            Net.post(owner.peer, CallActivity.J("t", "c_ice", "mid", c.sdpMid, "idx", c.sdpMLineIndex, "sdp", c.sdp));
        }
    // Общее состояние соединения — для отладочной строки.
    public void onConnectionChange(PeerConnection.PeerConnectionState s) {
        owner.connState = s.name();
    }
    public void onTrack(RtpTransceiver tr) {
                // Unified Plan: видео приходит через onTrack, не onAddStream
                try {
                    // Audio is enabled, and video is stored in rvt before it is attached; a null
                    // track or any other kind matches neither instanceof test and is left
                    // untouched.
                    org.webrtc.MediaStreamTrack mst = tr.getReceiver().track();
                    if (mst instanceof AudioTrack) mst.setEnabled(true);
                    else if (mst instanceof VideoTrack) {
                        final VideoTrack t = (VideoTrack) mst;
                        owner.rvt = t;
                        owner.runOnUiThread(() -> attachTrackFromTransceiver(t));
                    }
                } catch (Exception e) {}
            }
    public void onAddTrack(RtpReceiver r, MediaStream[] ss) {
                try {
                    org.webrtc.MediaStreamTrack mst = r.track();
                    if (mst instanceof AudioTrack) mst.setEnabled(true);
                    else if (mst instanceof VideoTrack) {
                        final VideoTrack t = (VideoTrack) mst;
                        owner.rvt = t;
                        owner.runOnUiThread(() -> attachTrackFromAddTrack(t));
                    }
                } catch (Exception e) {}
            }
    /**
     * Stream-based path: every audio track is enabled, but only the first video track is used.
     */
    public void onAddStream(MediaStream s) {
                try {
                    for (AudioTrack at : s.audioTracks) at.setEnabled(true);
                    if (!s.videoTracks.isEmpty()) { final VideoTrack t = s.videoTracks.get(0); owner.rvt = t;
                    owner.runOnUiThread(() -> attachTrackFromStream(t)); }
                } catch (Exception e) {}
            }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    public void onSignalingChange(PeerConnection.SignalingState s) {}
    public void onIceConnectionReceivingChange(boolean b) {}
    public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
    public void onIceCandidatesRemoved(IceCandidate[] c) {}
    public void onRemoveStream(MediaStream s) {}
    public void onDataChannel(DataChannel c) {}
    public void onRenegotiationNeeded() {}
}
