/*
 * Two self-rescheduling pollers read peer-connection statistics for a CallActivity. The outer one
 * runs every 1.5 s and reduces audio RTP counters, the chosen candidate pair and candidate counts
 * to a technical text and a coloured quality label, then shows one of them on dbg according to
 * showTech. The nested Video poller runs every 2 s and counts consecutive strong or weak
 * outgoing-bitrate samples in qHi and qLo to switch capture between 1080p and 720p through setCap.
 * Both stop rescheduling once ended is set or pc is null.
 */
package com.prirorio.app;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

class StatsPoller implements Runnable {
    final CallActivity owner;

    StatsPoller(CallActivity o) { owner = o; }

    private void processStats(final RTCStatsReport report) {
            // -1 marks a value the report did not contain; the text and the quality checks below
            // test for it.
            long bytesIn = -1, bytesOut = -1, pktLost = -1, pktRecv = -1;
            double level = -1;
            double rttMs = -1;
            String selA = null, selB = null;
            java.util.Map<String, String> idType = new java.util.HashMap<>();
            int cHost = 0, cSrflx = 0, cRelay = 0, cRemote = 0;
            for (RTCStats s : report.getStatsMap().values()) {
                java.util.Map<String, Object> m = s.getMembers();
                String t = s.getType();
                // Each matching entry overwrites these values, so if several audio inbound entries
                // exist, the last one iterated wins.
                if ("inbound-rtp".equals(t) && "audio".equals(m.get("kind"))) {
                    bytesIn = CallActivity.num(m.get("bytesReceived"));
                    pktRecv = CallActivity.num(m.get("packetsReceived"));
                    pktLost = CallActivity.num(m.get("packetsLost"));
                    Object lv = m.get("audioLevel"); if (lv instanceof Number) level = ((Number) lv).doubleValue();
                } else if ("outbound-rtp".equals(t) && "audio".equals(m.get("kind"))) {
                    bytesOut = CallActivity.num(m.get("bytesSent"));
                } else if ("candidate-pair".equals(t) && Boolean.TRUE.equals(m.get("nominated")) && "succeeded".equals(m.get("state"))) {
                    selA = String.valueOf(m.get("localCandidateId"));
                    selB = String.valueOf(m.get("remoteCandidateId"));
                    Object rt = m.get("currentRoundTripTime");
                    if (rt instanceof Number) rttMs = ((Number) rt).doubleValue() * 1000.0;
                } else if ("local-candidate".equals(t) || "remote-candidate".equals(t)) {
                    String ct = String.valueOf(m.get("candidateType"));
                    idType.put(s.getId(), ct);
                    if ("remote-candidate".equals(t)) cRemote++;
                    else {
                        if ("host".equals(ct)) cHost++;
                        else if ("srflx".equals(ct)) cSrflx++;
                        else if ("relay".equals(ct)) cRelay++;
                    }
                }
            }
            String path = (selA == null) ? "no path yet"
                    : idType.get(selA) + " ↔ " + idType.get(selB);
            // KB uses integer division, so 5000 bytes shows as 4 KB; pktRecv is printed raw and
            // shows -1 when absent.
            String line1 = "ice: " + owner.iceState + " | pc: " + owner.connState + "\n" + path
                    + "\nmy cand: host " + cHost + " srflx " + cSrflx + " relay " + cRelay
                    + " | their: " + cRemote + "\n"
                    + "↓ " + (bytesIn < 0 ? "-" : (bytesIn / 1024) + " KB")
                    + " (" + pktRecv + " pkt)  lvl "
                    + (level < 0 ? "-" : String.format(java.util.Locale.US, "%.2f", level))
                    + "   ↑ " + (bytesOut < 0 ? "-" : (bytesOut / 1024) + " KB");
            // качество: RTT (current-round-trip) + потери (lost/recv);
            // нет данных — пусто. зелёный/жёлтый/красный.
            double lossPc = (pktLost >= 0 && pktRecv >= 0 && (pktLost + pktRecv) > 0)
                    ? (100.0 * pktLost / (pktLost + pktRecv)) : 0;
            String q; int qc;
            // Loss is lost over lost plus received, e.g. 3 and 97 give 3 %. Example: 120 ms with 2
            // % is good, 300 ms or 5 % is ok, 600 ms or 10 % is bad; an unknown RTT of -1 passes
            // both RTT tests, so loss alone decides.
            if (pktRecv < 0 || (rttMs < 0 && pktRecv == 0)) {
                q = ""; qc = 0xFF9A9A9A;
            } else if (rttMs < 250 && lossPc < 3) {
                q = "●  " + owner.getString(R.string.q_good); qc = 0xFF2ECC71;
            } else if (rttMs < 500 && lossPc < 9) {
                q = "●  " + owner.getString(R.string.q_ok); qc = 0xFFFFC107;
            } else {
                q = "●  " + owner.getString(R.string.q_bad); qc = 0xFFE53935;
            }
        owner.runOnUiThread(() -> showLabel(line1, q, qc));
    }

    /**
     * Technical mode always uses grey; quality mode uses the colour chosen in processStats.
     */
    private void showLabel(String line1, String quality, int qcol) {
        if (owner.dbg == null || owner.ended) return;
        owner.dbg.setText(owner.showTech ? line1 : quality);
        owner.dbg.setTextColor(owner.showTech ? 0xFF9A9A9A : qcol);
    }

    /**
     * getStats returns asynchronously; an exception from it is ignored, so the next run is still
     * scheduled.
     */
    public void run() {
                        if (owner.ended) return;
                        PeerConnection p = owner.pc; if (p == null) return;
                        try {
                            p.getStats(report -> processStats(report));
                        } catch (Exception e) {}
                        owner.h.postDelayed(this, 1500);
    }

    /** Polls outgoing video stats every 2s and raises or lowers the capture resolution. */
    static class Video implements Runnable {
        final CallActivity activity;

        public Video(CallActivity activity) { this.activity = activity; }

        public void run() {
            if (activity.ended || activity.pc == null) return;
            try {
                // Stats are read only while video is on with a track, capturer and camera;
                // otherwise this run just reschedules.
                if (activity.video && activity.vtrack != null && activity.capturer != null && activity.camOn) activity.pc.getStats((RTCStatsReport r) -> {
                    double out = -1; boolean qlim = false; String reason = "none";
                    for (RTCStats s : r.getStatsMap().values()) {
                        java.util.Map<String, Object> m = s.getMembers(); String t = s.getType();
                        if (t.equals("outbound-rtp") && "video".equals(m.get("kind"))) { qlim = true; Object qr = m.get("qualityLimitationReason"); if (qr != null) reason = String.valueOf(qr); }
                        else if (t.equals("candidate-pair") && Boolean.TRUE.equals(m.get("nominated"))) { Object ob = m.get("availableOutgoingBitrate"); if (ob instanceof Number) out = ((Number) ob).doubleValue(); }
                    }
                    // Without an outbound video entry or a bitrate estimate, the counters stay
                    // unchanged.
                    if (!qlim || out < 0) return;
                    // Example: 4 Mbps with reason none is strong; 2 Mbps, or any bitrate limited
                    // by bandwidth or cpu, is weak; 3 Mbps with none is neither and resets both
                    // counters.
                    boolean strong = out > 3_600_000 && reason.equals("none");
                    boolean weak = out < 2_200_000 || reason.equals("bandwidth") || reason.equals("cpu");
                    // The counters count consecutive samples, so a switch needs two in a row,
                    // about 4 s of polling.
                    activity.qHi = strong ? activity.qHi + 1 : 0; activity.qLo = weak ? activity.qLo + 1 : 0;
                    // Upscaling happens only from below 1920 wide and downscaling only from above
                    // 1280, so the same size is not set again.
                    if (activity.capW < 1920 && activity.qHi >= 2) activity.setCap(1920, 1080, CallActivity.V_MAX_1080);
                    else if (activity.capW > 1280 && activity.qLo >= 2) activity.setCap(1280, 720, CallActivity.V_MAX_720);
                });
            } catch (Exception ignored) {}
            activity.h.postDelayed(this, 2000);
        }
    }
}
