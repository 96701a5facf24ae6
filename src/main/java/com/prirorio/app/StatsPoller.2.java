package com.prirorio.app;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

// Polls outgoing video stats every 2s and raises or lowers the capture resolution.
class StatsPoller implements Runnable { final CallActivity activity; public StatsPoller(CallActivity activity){ this.activity=activity; }
    /**
     * Polling stops once the call ends or pc is gone. A step needs two polls in a row (about 4 s):
     * above 3.6 Mbps with no limitation goes to 1080p; below 2.2 Mbps or a bandwidth or cpu limit
     * goes to 720p. Polls without outbound video or a nominated pair's bitrate change nothing.
     */
    public void run() { if (activity.ended || activity.pc == null) return; try { if (activity.video && activity.vtrack != null && activity.capturer != null && activity.camOn) activity.pc.getStats((RTCStatsReport r) -> { double out = -1; boolean qlim = false; String reason = "none"; for (RTCStats s : r.getStatsMap().values()) { Map<String, Object> m = s.getMembers(); String t = s.getType(); if (t.equals("outbound-rtp") && "video".equals(m.get("kind"))) { qlim = true; Object qr = m.get("qualityLimitationReason"); if (qr!=null) reason = String.valueOf(qr); } else if (t.equals("candidate-pair") && Boolean.TRUE.equals(m.get("nominated"))) { Object ob = m.get("availableOutgoingBitrate"); if (ob instanceof Number) out = ((Number)ob).doubleValue(); } } if (!qlim || out < 0) return; boolean strong = out > 3_600_000 && reason.equals("none"); boolean weak = out < 2_200_000 || reason.equals("bandwidth") || reason.equals("cpu"); activity.qHi = strong ? activity.qHi+1 : 0; activity.qLo = weak ? activity.qLo+1 : 0; if (activity.capW < 1920 && activity.qHi >= 2) activity.setCap(1920,1080,5500000); else if (activity.capW > 1280 && activity.qLo >= 2) activity.setCap(1280,720,3200000); }); } catch (Exception ignored) {} activity.h.postDelayed(this, 2000); } }
