/*
 * Runs one voice or video call over WebRTC, drawing the call screen first and starting media only
 * once needMedia confirms microphone (and camera) permission. startCall (caller) or answer
 * (callee) then builds the peer connection through init. Signals go out through Net.post and come
 * back through signal as JSON objects typed by their "t" field, and remote ICE candidates wait in
 * buf until a remote description is set. Every local offer or answer passes through tuned, and
 * refreshEncCode re-derives a verification code from both DTLS fingerprints. After the first ICE
 * connect, onConnected starts the duration timer, the quality loop and proximity handling, and
 * later drops trigger an ICE restart from the caller side. end is the normal way out, and
 * onDestroy releases media, plus the service and audio mode when this activity still owns
 * CallManager.cur.
 */
package com.prirorio.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

// Draws the call surface first, then starts media after permissions are ready.
public class CallActivity extends BaseAct {
    /**
     * Video bitrate limits in bits per second: a 500 kbps floor, a 2.2 Mbps start, a 3.2 Mbps cap
     * at 720p and a 5.5 Mbps cap at 1080p. ALLOW_1080 lets qosTick make the final step up to
     * 1920x1080.
     */
    static final int V_MIN = 500_000, V_START = 2_200_000, V_MAX_720 = 3_200_000,
            V_MAX_1080 = 5_500_000; static final boolean ALLOW_1080 = true;

    /**
     * init sets this when a hardware encoder lists H264, and preferVideo and statsTick read it,
     * possibly from WebRTC threads, hence volatile. Nothing here sets it back to false, so being
     * static it carries over to later calls in the same process.
     */
    static volatile boolean preferH264 = false;

    /**
     * WebRTC objects created by init and addCamera; teardownPc and onDestroy dispose them, so each
     * is null before media starts and may be null after a teardown.
     */
    PeerConnectionFactory factory;
    JavaAudioDeviceModule adm;
    PeerConnection pc;
    VideoCapturer capturer;
    SurfaceTextureHelper sth;
    VideoSource vsrc;
    VideoTrack vtrack;
    /**
     * vMax is the video cap that tuneSenders applies and capW the capture width qosTick compares
     * against; both start at the 720p values that addCamera also sets. qLo and qHi count
     * consecutive bad and good quality ticks.
     */
    int vMax = V_MAX_720, capW = 1280, qLo = 0, qHi = 0;
    long qLost, qRecv; // the inbound counters at the last quality tick: each tick judges only its own 4 s
    /**
     * callCode is rebuilt by refreshEncCode from localSdp and remoteSdp; encDialogCode is non-null
     * only while the verification dialog is open, so a new code can be written into it live.
     */
    String peer, callCode, localSdp, remoteSdp; AlertDialog encDlg; TextView encDialogCode; TextView encBtn;
    /**
     * ended turns almost every later callback and runnable into a no-op. remoteSet gates whether
     * incoming candidates are applied or buffered, and declined makes end skip the call log for an
     * unaccepted incoming call.
     */
    boolean incoming, accepted, remoteSet, speaker, muted, ended,
            connectedOnce, declined, video, camOn = true, frontCam = true,
            netJustChanged;

    /**
     * Count of ICE restarts this call has started; restartIce stops at 6.
     */
    int restarts;
    /**
     * True while a recover runnable is pending, so repeated triggers within the delay collapse
     * into one.
     */
    boolean recovering;
    /**
     * 75 characters; each code character is one digest byte reduced modulo this length.
     */
    static final String SAS_ALPHA =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%&*+-=?^~";

    /** Builds a JSON object from alternating key/value arguments. */
    public static JSONObject J(Object... kv) {
        // Keys sit at even indexes and values at odd ones; a non-String key or an odd argument
        // count throws, and the catch keeps every pair already put.
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {}
        return o;
    }

    public static long num(Object o) {
        // Yields -1 for null or any non-number so callers can clamp it with Math.max(0, ...).
        return o instanceof Number ? ((Number) o).longValue() : -1L;
    }

    /**
     * Returns the first sha-256 fingerprint value, upper-cased with its colons, or "" when the SDP
     * is null or has none. 22 is the length of the matched prefix, so substring(22) starts at the
     * hex text; the prefix test ignores case.
     */
    public static String extractFp(String sdp) {
        if (sdp == null) return "";
        for (String part : sdp.split("\\r?\\n")) {
            String t = part.trim();
            if (t.toLowerCase(Locale.US)
                    .startsWith("a=fingerprint:sha-256 "))
                return t.substring(22).trim().toUpperCase(Locale.US);
        } return "";
    }

    /**
     * Gives both ends the same code, or null while either SDP lacks a fingerprint, in which case
     * the dialog shows its waiting text.
     */
    public static String deriveCallCode(String localDescription,
                                   String remoteDescription) {
        String local = extractFp(localDescription);
        String remote = extractFp(remoteDescription);
        if (local.isEmpty() || remote.isEmpty()) return null;
        // Sorting the two fingerprints makes the hashed text independent of which side is local,
        // so caller and callee hash identical material.
        String first = local.compareTo(remote) <= 0 ? local : remote;
        String second = local.compareTo(remote) <= 0 ? remote : local;
        String material = "nortix-call-sas-v1|" + first + "|" + second;
        int codeLen = 75;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] stream = new byte[32 * 3]; // three SHA-256 blocks cover the 75 code chars
            // Each block hashes the material plus "|0", "|1" or "|2", giving 96 bytes, of which
            // the first 75 become characters.
            for (int block = 0; block < 3; block++) {
                digest.reset();
                System.arraycopy(digest.digest((material + "|" + block).getBytes(StandardCharsets.UTF_8)), 0, stream, block * 32, 32);
            }
            StringBuilder out = new StringBuilder(codeLen);
            int radix = SAS_ALPHA.length();
            for (int i = 0; i < codeLen; i++)
                out.append(SAS_ALPHA.charAt((stream[i] & 0xff) % radix));
            return out.toString();
        } catch (Exception e) { return null; }
    }

    public static IceCandidate ice(JSONObject j) {
        // Missing fields become "" and 0, so a malformed signal still builds a candidate object.
        return new IceCandidate(j.optString("mid"), j.optInt("idx"), j.optString("sdp")); }

    public static boolean lanIce(JSONObject j) {
        // The same Net.lanCandidate check also filters local candidates before they are sent in
        // onIceCandidate.
        return Net.lanCandidate(j.optString("sdp")); }

    public static boolean secureSdp(String sdp) {
        // Accepts only SDP carrying a DTLS sha-256 fingerprint and no SDES a=crypto line; null is
        // rejected. answer, signal and yieldTo use it to refuse or end calls.
        return sdp != null && sdp.contains("a=fingerprint:sha-256") && !sdp.contains("a=crypto:");
    }

    /**
     * Rewrites the Opus parameters. The payload type is the text between "a=rtpmap:" (9 chars) and
     * the first space of the first opus/48000 rtpmap, e.g. "111" from "a=rtpmap:111 opus/48000/2".
     * Lines are split on CRLF and every output line gets a CRLF; without Opus, or on any
     * exception, the input comes back unchanged.
     */
    public static String tune(String sdp) {
        try {
            String pt = null;
            for (String l : sdp.split("\r\n")) if (l.startsWith("a=rtpmap:") && l.toLowerCase(Locale.ROOT).contains("opus/48000")) { pt = l.substring(9, l.indexOf(' ')); break; }
            if (pt == null) return sdp;
            String pre = "a=fmtp:" + pt + " ";
            // 20 ms packets, in-band FEC on, DTX off, mono, and at most 96 kbps average, the same
            // cap tuneSenders puts on the audio sender.
            String line = pre + "minptime=10;ptime=20;useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0;maxaveragebitrate=96000;maxplaybackrate=48000;cbr=0";
            // had decides whether existing fmtp lines are replaced in place or one new line is
            // inserted right after the matching rtpmap.
            boolean had = sdp.contains(pre);
            StringBuilder o = new StringBuilder();
            for (String l : sdp.split("\r\n")) {
                if (l.startsWith(pre)) { o.append(line).append("\r\n"); continue; }
                o.append(l).append("\r\n");
                if (!had && l.startsWith("a=rtpmap:" + pt + " ")) o.append(line).append("\r\n");
            } return o.toString();
        } catch (Exception e) { return sdp; }
    }

    public static SessionDescription tuned(SessionDescription d) {
        // Every offer and answer goes through here before setLocalDescription and Net.post, so the
        // applied and the sent SDP match; on failure the untouched description is used.
        try { return new SessionDescription(d.type, preferVideo(tune(d.description))); }
        catch (Exception e) { return d; }
    }

    /**
     * No-op unless preferH264. The first pass maps payload types to codec names and fmtp text,
     * taken only from video sections. The second reorders each m=video line. Example: "m=video 9
     * UDP/TLS/RTP/SAVPF 96 102 104", with 102 an H264 High profile and 104 another H264, both
     * packetization-mode=1, becomes "... 102 104 96".
     */
    public static String preferVideo(String sdp) {
        if (!preferH264) return sdp;
        try {
            String[] lines = sdp.split("\r\n");
            Map<String, String> codecs = new HashMap<>(), fmtps = new HashMap<>();
            boolean video = false;
            for (String l : lines) {
                // Every m= line resets the flag, so only attributes under an m=video line reach
                // the maps.
                if (l.startsWith("m=")) video = l.startsWith("m=video");
                if (!video) continue;
                if (l.startsWith("a=rtpmap:")) { int s = l.indexOf(' '); if (s > 9) codecs.put(l.substring(9, s), l.substring(s + 1).split("/")[0].toUpperCase(Locale.ROOT)); }
                else if (l.startsWith("a=fmtp:")) { int s = l.indexOf(' '); if (s > 7) fmtps.put(l.substring(7, s), l.substring(s + 1).toLowerCase(Locale.ROOT)); }
            }
            StringBuilder o = new StringBuilder();
            for (String l : lines) {
                if (l.startsWith("m=video ")) {
                    String[] p = l.split(" ");
                    // More than four tokens means at least two payload types; a single-format line
                    // has nothing to reorder.
                    if (p.length > 4) {
                        ArrayList<String> high = new ArrayList<>(), baseline = new ArrayList<>(), rest = new ArrayList<>();
                        for (int i = 3; i < p.length; i++) {
                            String pt = p[i];
                            String f = fmtps.get(pt) == null ? "" : fmtps.get(pt);
                            // Only packetization-mode=1 H264 moves forward; a profile-level-id
                            // beginning with 64 goes first, other H264 after it.
                            if ("H264".equals(codecs.get(pt)) && f.contains("packetization-mode=1"))
                                (f.contains("profile-level-id=64") ? high : baseline).add(pt);
                            else rest.add(pt);
                        }
                        // With no eligible H264 the line falls through and is copied unchanged.
                        if (!high.isEmpty() || !baseline.isEmpty()) {
                            high.addAll(baseline); high.addAll(rest);
                            o.append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]);
                            for (String pt : high) o.append(' ').append(pt);
                            o.append("\r\n"); continue;
                        }
                    }
                } o.append(l).append("\r\n");
            } return o.toString();
        } catch (Exception e) {
            // Any parsing error returns the SDP as received.
            return sdp; }
    }
    /**
     * Renderers recreated by buildCallLayout; egl is one shared context for both renderers, the
     * capture helper and the codec factories.
     */
    SurfaceViewRenderer remoteV, localV;
    EglBase egl;
    VideoTrack rvt;
    TextView st, dbg;
    LinearLayout ctl;
    PowerManager.WakeLock prox;
    AudioTrack track;
    AudioSource asrc;
    AudioManager am;
    Object focusReq;
    Vibrator vib;
    Ringtone ring;
    ToneGenerator tone;
    /**
     * Main-thread handler carrying every timer here; end clears all of its callbacks at once.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Action needMedia runs once requested permissions are granted.
     */
    Runnable after;

    /**
     * elapsedRealtime at the first connect; drives the on-screen timer and the logged call
     * duration.
     */
    long connT;
    /**
     * Written from PeerConnection observer threads and read by statsTick on the main thread.
     */
    String connState = "", iceState = "";
    boolean showTech;

    /**
     * Repeats every 2 s until ended; the line stays blank until the first connection-state
     * callback fills connState.
     */
    final Runnable statsTick = new Runnable() {
        public void run() {
            if (ended) return;
            if (dbg != null && !connState.isEmpty()) {
                StringBuilder b = new StringBuilder(connState).append("  ice:").append(iceState);
                // Tapping the line toggles the technical details.
                if (showTech) {
                    // For example, capW 1280 and vMax 3_200_000 give "1280px 3200kbps".
                    if (video) b.append("  ").append(capW).append("px ").append(vMax / 1000).append("kbps");
                    if (preferH264) b.append("  H264");
                }
                dbg.setText(b.toString());
            }
            h.postDelayed(this, 2000);
        }
    };
    /**
     * Remote candidates that arrive before a remote description is set; onCreate seeds it from
     * queued signals, and drain empties it under the same lock that signal uses.
     */
    final List<IceCandidate> buf = new ArrayList<>();
    /**
     * The remote offer SDP an incoming call answers; signal replaces it while still ringing, and
     * yieldTo sets it on glare.
     */
    String offer;

    /**
     * Started by onConnected; redraws elapsed time as m:ss each second, e.g. 125 s shows 2:05.
     */
    final Runnable timer = new Runnable() {
        public void run() { if (ended) return;
            long s = (SystemClock.elapsedRealtime() - connT) / 1000;
            st.setText(Icons.rich(CallActivity.this, String.format(Locale.US, "🔒 %d:%02d", s / 60, s % 60)));
            h.postDelayed(this, 1000); } };
    /**
     * Posted for 45 s while ringing or calling and for 30 s after accept or yield; it only hangs
     * up a call that never connected.
     */
    final Runnable timeout = new Runnable() { public void run() {
        if (!connectedOnce && !ended) { end(true); } } };
    /**
     * Posted 10 s after a post-connect ICE drop; hangs up if ICE has not returned to CONNECTED or
     * COMPLETED by then.
     */
    final Runnable discCheck = new Runnable() {
        public void run() {
            if (ended || pc == null) return;
            PeerConnection.IceConnectionState state = pc.iceConnectionState();
            if (state != PeerConnection.IceConnectionState.CONNECTED
                    && state != PeerConnection.IceConnectionState.COMPLETED) end(true); } };
    final Runnable recover = new Runnable() { public void run() {
        // Clears the guard first so a later drop can schedule a new recovery.
        recovering = false;
        recoverNow(); } };

    @Override public boolean canRecreate() { return false; }

    /**
     * Invoked on network change; hops to the UI thread and sets netJustChanged so recoverNow acts
     * even while ICE still reports CONNECTED.
     */
    public void netChanged() {
        runOnUiThread(() -> { if (connectedOnce && !ended) { netJustChanged = true; scheduleRecover(1500); } });
    }

    /**
     * While a recovery is pending, further calls are ignored, so only the first delay counts.
     */
    public void scheduleRecover(long delay) {
        if (recovering || ended) return;
        recovering = true;
        h.postDelayed(recover, delay);
    }

    /**
     * Does nothing while ICE is connected unless the network just changed. The callee cannot
     * restart ICE itself (restartIce returns for incoming), so it sends c_rq and the caller
     * restarts on receipt.
     */
    public void recoverNow() {
        if (ended || pc == null || !connectedOnce) return;
        PeerConnection.IceConnectionState state = pc.iceConnectionState();
        if ((state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) && !netJustChanged) return;
        netJustChanged = false;
        if (incoming) Net.post(peer, J("t", "c_rq"));
        else restartIce();
    }

    /**
     * Empty listener: focus changes are ignored, but the focus request and abandonAudioFocus need
     * an object.
     */
    AudioManager.OnAudioFocusChangeListener afl = focus -> {};

    /** Quality probe: loss + RTT every 4 s, stepping the capture resolution/bitrate down or up. */
    final Runnable qosTick = new Runnable() {
        // Stops once ended, before connect or without a pc; the next run is posted only from
        // inside the stats callback, so a callback that never fires also ends the loop.
        public void run() {
            if (ended || pc == null || !connectedOnce) return;
            pc.getStats(r -> {
                // Loss and received counts are summed over all inbound RTP streams, audio and
                // video together; RTT comes from the nominated candidate pair.
                double rtt = 0; long lost = 0, received = 0;
                for (RTCStats stat : r.getStatsMap().values()) {
                    Map<String, Object> m = stat.getMembers();
                    if ("inbound-rtp".equals(stat.getType())) {
                        lost += Math.max(0, num(m.get("packetsLost")));
                        received += Math.max(0, num(m.get("packetsReceived")));
                    } else if ("candidate-pair".equals(stat.getType())) {
                        Object nom = m.get("nominated"), rt = m.get("currentRoundTripTime");
                        if (Boolean.TRUE.equals(nom) && rt instanceof Number) rtt = ((Number) rt).doubleValue();
                    }
                } long dl = lost - qLost, dr = received - qRecv; qLost = lost; qRecv = received;
                // Bad means RTT above 330 ms, or more than 50 packets in the window with loss over
                // 4%. With dl 20 and dr 1000 loss is about 2%, not bad; 60 lost against 1000
                // received is about 5.7%, bad.
                boolean bad = rtt > 0.33 || (dl + dr > 50 && dl / (double) (dl + dr) > 0.04);
                runOnUiThread(() -> {
                    if (ended) return;
                    // qLo reaches 5 after five bad ticks in a row (about 20 s), qHi reaches 6
                    // after six good ticks (about 24 s); a tick of the other kind resets the count
                    // to 0.
                    qLo = bad ? Math.min(qLo + 1, 5) : 0; qHi = bad ? 0 : Math.min(qHi + 1, 6);
                    if (video) {
                        // At most one step per tick. A drop from any width above 640 goes straight
                        // to 640x360, while climbing goes 640 to 1280 and then 1280 to 1920;
                        // setCap zeroes both counters, so each climb needs another six good ticks.
                        if (qLo == 5 && capW > 640) setCap(640, 360, V_START);
                        else if (qHi == 6 && capW < 1280) setCap(1280, 720, V_MAX_720);
                        else if (qHi == 6 && ALLOW_1080 && capW < 1920) setCap(1920, 1080, V_MAX_1080);
                    }
                    // Inside this lambda, this is still qosTick, so the loop reposts itself four
                    // seconds later.
                    h.postDelayed(this, 4000);
                });
            });
        } };

    /**
     * Changes the live capture to w x hgt at 30 fps and reapplies sender limits; without a
     * capturer, or if the format change throws, width and cap stay as they were.
     */
    public void setCap(int w, int hgt, int max) {
        try {
            if (capturer == null) return;
            capturer.changeCaptureFormat(w, hgt, 30);
            capW = w; vMax = max; qLo = 0; qHi = 0;
            tuneSenders();
        } catch (Exception e) {}
    }

    /**
     * Audio encodings are capped at 96 kbps. Video encodings get V_MIN to vMax, 30 fps and no
     * downscaling, plus a keep-resolution degradation preference set by reflection so a library
     * lacking that field just skips it. Senders with no encodings or with a track that is neither
     * audio nor video are skipped; any failure, including a null pc, is swallowed.
     */
    public void tuneSenders() {
        try {
            for (RtpSender snd : pc.getSenders()) {
                RtpParameters p = snd.getParameters();
                if (p.encodings == null || p.encodings.isEmpty()) continue;
                boolean a = snd.track() != null && "audio".equals(snd.track().kind());
                if (!a && (snd.track() == null || !"video".equals(snd.track().kind()))) continue;
                for (RtpParameters.Encoding e : p.encodings) { e.maxBitrateBps = a ? 96_000 : vMax;
                    if (!a) { e.minBitrateBps = V_MIN; e.maxFramerate = 30; e.scaleResolutionDownBy = 1.0; } }
                if (!a) try {
                    Enum<?> pref = Enum.valueOf(RtpParameters.DegradationPreference.class, "MAINTAIN_RESOLUTION");
                    p.getClass().getField("degradationPreference").set(p, pref); } catch (Throwable t) {}
                snd.setParameters(p);
            } if (video) pc.setBitrate(V_MIN, V_START, vMax);
        } catch (Exception e) {}
    }

    /**
     * Peer, direction and video flag come from the launching intent.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); Store.init(this);
        peer = getIntent().getStringExtra("peer");
        incoming = getIntent().getBooleanExtra("in", false);
        video = getIntent().getBooleanExtra("video", false);
        CallActivity cur = CallManager.cur;
        // With no peer, or another live call already current, this instance marks itself ended and
        // closes, so onDestroy neither sends a bye nor logs anything.
        if (peer == null || !(cur == null || cur == this || cur.ended)) { ended = true; finish(); return; }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Parse the queued signals before building any call UI.
        if (incoming) { long offerTs; synchronized (CallManager.class) { offerTs = 0; for (JSONObject sg : CallManager.pending) { if (sg.optString("t").equals("c_offer")) { offer = sg.optString("sdp"); offerTs = sg.optLong("ts"); if (sg.optInt("vid") == 1) video = true; } else if (lanIce(sg)) buf.add(ice(sg)); } CallManager.pending.clear(); }
            // A missing offer, or one more than 60 s old, cancels the notification and closes
            // without drawing any call screen.
            if (offer == null || System.currentTimeMillis() - offerTs > 60_000) { ended = true; NetService.callCancel(this); finish(); return; } }
        // Video calls default to the loudspeaker; buildControls and init read this flag.
        if (video) speaker = true;
        buildCallUi();
        // The current-call slot is claimed only after the checks above passed and the UI exists.
        CallManager.cur = this;
        if (incoming) {
            st.setText(video ? R.string.incoming_video : R.string.incoming);
            // The callee rings with no media yet; init runs only after accept and permission.
            startRing(); h.postDelayed(timeout, 45000);
        } else { st.setText(video ? R.string.video_calling : R.string.calling);
            h.postDelayed(timeout, 45000); needMedia(this::startCall); }
        buildControls();
    }

    /**
     * Runs r at once when the microphone, plus the camera for video, is already granted; otherwise
     * stores r in after and asks. A second call before the result replaces the stored action.
     */
    public void needMedia(Runnable r) {
        List<String> need = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.RECORD_AUDIO);
        if (video && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.CAMERA);
        if (need.isEmpty()) r.run();
        else {
            after = r;
            requestPermissions(need.toArray(new String[0]), 7);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // An empty result (a cancelled request) counts as denial, and any denial ends the call
        // with declined set.
        super.onRequestPermissionsResult(code, perms, res); boolean ok = res.length > 0;
        for (int x : res) ok &= x == PackageManager.PERMISSION_GRANTED;
        if (ok && after != null) after.run();
        else { declined = true; end(true); } }

    @Override public void onStart() { super.onStart(); CallBubble.hide(); }
    /**
     * The call bubble appears when the screen leaves view, only for a live current call that is
     * outgoing or already accepted and only if CallBubble allows it.
     */
    @Override public void onStop() { super.onStop();
        if (!ended && !isFinishing() && CallManager.cur == this && (!incoming || accepted)
                && CallBubble.canShow(this)) CallBubble.show(this); }

    /**
     * The ringtone plays only in normal ringer mode and loops on API 28+; vibration runs unless
     * silent, with the pattern 0 ms wait, 700 ms on, 900 ms off, repeating from index 0.
     */
    public void startRing() { try {
            if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) { ring = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                if (ring != null) { if (Build.VERSION.SDK_INT >= 28) ring.setLooping(true);
                    ring.play(); } }
            if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) { vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vib != null) vib.vibrate(new long[]{0, 700, 900}, 0); } } catch (Exception e) {} }
    public void stopRing() { try { if (ring != null) { ring.stop(); ring = null; } } catch (Exception e) {} try { if (vib != null) { vib.cancel(); vib = null; } } catch (Exception e) {} }
    /**
     * Ringback heard by the caller on the voice-call stream at volume 70; on failure tone stays
     * null so stopTone skips it.
     */
    public void startTone() { try { tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
            tone.startTone(ToneGenerator.TONE_SUP_RINGTONE); } catch (Exception e) { tone = null; } }
    public void stopTone() { try { if (tone != null) { tone.stopTone(); tone.release(); tone = null; } } catch (Exception e) {} }

    public void buildCallUi() {
        // Both steps run again on a video upgrade, since setContentView inside buildCallLayout
        // removes the overlays added before.
        buildCallLayout(); addMinimize(); }
    public void addMinimize() {
        // sbTop falls back to 0 when the status-bar dimension is missing, so the overlays then sit
        // at the top margin only.
        if (ended) return; int s44 = UI.dp(this, 44);
        int sbTop = 0; try { int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) sbTop = getResources().getDimensionPixelSize(resId); } catch (Exception e) { sbTop = 0; }
        Paint pg = new Paint(Paint.ANTI_ALIAS_FLAG);
        pg.setStyle(Paint.Style.STROKE); pg.setStrokeCap(Paint.Cap.ROUND);
        pg.setStrokeJoin(Paint.Join.ROUND); pg.setStrokeWidth(UI.dp(this, 2)); pg.setColor(0xFFFFFFFF);
        // Minimize icon: two arrows pointing inwards.
        View mn = new View(this) {
            // Coordinates are fractions of the view width: one arrow turns at 0.45w with its tail
            // to 0.15w, the other turns at 0.55w with its tail to 0.85w.
            protected void onDraw(Canvas c) { float w = getWidth(), q = w * 0.2f, s = w * 0.45f, t = w * 0.8f, u = w * 0.55f, v = w * 0.85f, sm = w * 0.15f; Path path = new Path();
                path.moveTo(q, s); path.lineTo(s, s); path.lineTo(s, q); path.moveTo(s, s); path.lineTo(sm, sm);
                path.moveTo(t, u); path.lineTo(u, u); path.lineTo(u, t); path.moveTo(u, u); path.lineTo(v, v); c.drawPath(path, pg);
            } };
        mn.setBackground(UI.rr(this, 0x66000000, 22));
        mn.setOnClickListener(vv -> minimize());
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(s44, s44, Gravity.START | Gravity.TOP);
        fp.setMargins(UI.dp(this, 12), UI.dp(this, 8) + sbTop, 0, 0); addContentView(mn, fp);
        // Encryption indicator — tap to open the verification-code window.
        TextView et = UI.tv(this, "\uD83D\uDD12 " + getString(R.string.call_verify_enc), 13, 0xFFFFFFFF, true);
        et.setGravity(Gravity.CENTER); et.setSingleLine(true); et.setEllipsize(TextUtils.TruncateAt.END);
        et.setBackground(UI.rr(this, 0x77000000, 18));
        et.setPadding(UI.dp(this, 14), UI.dp(this, 8), UI.dp(this, 14), UI.dp(this, 8));
        et.setOnClickListener(vv -> showEncDialog());
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // The 64 side margins leave room for the 44 minimize button at left margin 12.
        ep.setMargins(UI.dp(this, 64), UI.dp(this, 12) + sbTop, UI.dp(this, 64), 0);
        encBtn = et; addContentView(et, ep);
    }
    /** Verification window showing the SHA-256 derived call code. */
    public void showEncDialog() {
        // The code is shown grouped by formatCode75, or a waiting text until both fingerprints
        // exist. Storing the code view lets refreshEncCode update it while open, and dismissal
        // clears both references.
        if (ended) return;
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL); box.setBackgroundColor(0xFF14161A);
        int p = UI.dp(this, 20); box.setPadding(p, p, p, p);
        TextView ti = UI.tv(this, "\uD83D\uDD12 " + getString(R.string.call_enc_title), 19, 0xFFFFFFFF, true);
        ti.setGravity(Gravity.CENTER); box.addView(ti);
        TextView sub = UI.tv(this, getString(R.string.call_enc_desc), 14, 0xFFCCCCCC, false);
        sub.setGravity(Gravity.CENTER); sub.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 14));
        box.addView(sub);
        TextView code = UI.tv(this, callCode != null ? formatCode75(callCode) : getString(R.string.call_enc_wait),
                15, UI.ACC, true);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); code.setGravity(Gravity.CENTER);
        code.setTextIsSelectable(true); code.setLineSpacing(UI.dp(this, 4), 1f);
        code.setBackground(UI.rr(this, 0xFF0A0C0F, 14));
        code.setPadding(UI.dp(this, 12), UI.dp(this, 14), UI.dp(this, 12), UI.dp(this, 14));
        box.addView(code, new LinearLayout.LayoutParams(-1, -2));
        encDialogCode = code;
        TextView hint = UI.tv(this, getString(R.string.call_enc_chars), 12, 0xFF9A9A9A, false);
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, UI.dp(this, 8), 0, 0); box.addView(hint);
        AlertDialog.Builder b = new AlertDialog.Builder(this); b.setView(box);
        b.setPositiveButton("OK", null);
        // Copies the raw ungrouped code, and only once a code exists.
        b.setNeutralButton(R.string.copy, (di, w) -> {
            if (callCode != null) { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("Call Code", callCode));
                Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show(); } });
        encDlg = b.create();
        encDlg.setOnDismissListener(d -> { encDialogCode = null; encDlg = null; });
        encDlg.show();
    }
    /**
     * Inserts a space every 5 characters and a newline every 15, so 75 characters become five
     * lines of three groups, e.g. "ABCDEFGHIJKLMNOP" gives "ABCDE FGHIJ KLMNO" then "P" on a new
     * line.
     */
    public static String formatCode75(String c) {
        if (c == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < c.length(); i++) {
            if (i > 0) { if (i % 15 == 0) b.append('\n'); else if (i % 5 == 0) b.append(' '); }
            b.append(c.charAt(i));
        }
        return b.toString();
    }
    /**
     * Unavailable while an incoming call is unanswered; without bubble permission the user is told
     * and asked instead of the screen being hidden.
     */
    public void minimize() { if (ended || (incoming && !accepted)) return;
        if (!CallBubble.canShow(this)) { Toast.makeText(this, R.string.call_island_perm, Toast.LENGTH_LONG).show(); CallBubble.askPermission(this); return; }
        moveTaskToBack(true); }
    /**
     * Audio calls get a centered avatar, name, status and detail line above a control row. Video
     * calls get a full-screen remote renderer, a draggable local preview at top end, an overlay
     * text column and the control row at the bottom. st, dbg and ctl are reassigned on each
     * rebuild.
     */
    public void buildCallLayout() {
        String name = Store.display(this, peer);
        if (!video) { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
            l.setBackgroundColor(UI.BG);
            LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
            c.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(UI.dp(this, 140), UI.dp(this, 140));
            ap.bottomMargin = UI.dp(this, 24); c.addView(UI.chatAvatar(this, peer, name, 140), ap);
            TextView n = UI.tv(this, name, 30, 0xFFFFFFFF, true); n.setGravity(Gravity.CENTER); c.addView(n);
            st = UI.tv(this, "", 18, 0xFF9A9A9A, false); st.setGravity(Gravity.CENTER); st.setPadding(0, UI.dp(this, 8), 0, 0);
            c.addView(st);
            dbg = UI.tv(this, "", 12, 0xFF9A9A9A, false); dbg.setGravity(Gravity.CENTER); dbg.setPadding(0, UI.dp(this, 10), 0, 0);
            c.addView(dbg); dbg.setOnClickListener(vv -> showTech = !showTech);
            // Height 0 with weight 1 lets the center column take all height left above the
            // controls.
            l.addView(c, new LinearLayout.LayoutParams(-1, 0, 1));
            ctl = new LinearLayout(this); ctl.setGravity(Gravity.CENTER);
            ctl.setPadding(UI.dp(this, 8), UI.dp(this, 16), UI.dp(this, 8), UI.dp(this, 36));
            l.addView(ctl); setContentView(l); return; }
        FrameLayout fr = new FrameLayout(this); fr.setBackgroundColor(Color.BLACK);
        // Old renderers are released before new ones are made, so a rebuild does not keep two sets
        // of surfaces; the EGL context is created once and reused.
        try { if (remoteV != null) { remoteV.release(); remoteV = null; }
            if (localV != null) { localV.release(); localV = null; } } catch (Exception e) {}
        if (egl == null) egl = EglBase.create();
        remoteV = new SurfaceViewRenderer(this); remoteV.init(egl.getEglBaseContext(), null);
        // The remote view fills when the frame orientation matches the screen and fits when it
        // does not.
        remoteV.setEnableHardwareScaler(true); remoteV.setMirror(false); remoteV.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localV = new SurfaceViewRenderer(this); localV.init(egl.getEglBaseContext(), null);
        // The local preview starts mirrored for the front camera and is drawn above the remote
        // surface.
        localV.setMirror(true); localV.setZOrderMediaOverlay(true);
        localV.setEnableHardwareScaler(true); localV.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        fr.addView(remoteV, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UI.dp(this, 112), UI.dp(this, 160), Gravity.TOP | Gravity.END);
        lp.topMargin = UI.dp(this, 36); lp.rightMargin = UI.dp(this, 12); fr.addView(localV, lp);
        // The local preview can be dragged around inside its parent.
        float[] down = new float[2];
        localV.setOnTouchListener((v, ev) -> {
            View parent = (View) v.getParent(); if (parent == null) return false;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stores the finger position relative to the current offset so the view does
                    // not jump on the first move.
                    down[0] = ev.getRawX() - v.getTranslationX();
                    down[1] = ev.getRawY() - v.getTranslationY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float nx = ev.getRawX() - down[0], ny = ev.getRawY() - down[1];
                    // Clamps the offset so the view stays inside its parent: with left 700, right
                    // 1000 and parent width 1080 px, nx stays within -700 to 80.
                    nx = Math.max(-v.getLeft(), Math.min(parent.getWidth() - v.getRight(), nx));
                    ny = Math.max(-v.getTop(), Math.min(parent.getHeight() - v.getBottom(), ny));
                    v.setTranslationX(nx);
                    v.setTranslationY(ny);
                    return true;
                default:
                    return false;
            }
        });
        LinearLayout tp = new LinearLayout(this); tp.setOrientation(LinearLayout.VERTICAL); tp.setGravity(Gravity.CENTER_HORIZONTAL);
        // The 76 top padding keeps name and status below the minimize and encryption overlays.
        tp.setPadding(UI.dp(this, 16), UI.dp(this, 76), UI.dp(this, 16), 0);
        TextView tn = UI.tv(this, name, 22, Color.WHITE, true); tn.setGravity(Gravity.CENTER); tp.addView(tn);
        st = UI.tv(this, "", 16, Color.WHITE, false); st.setGravity(Gravity.CENTER); tp.addView(st);
        dbg = UI.tv(this, "", 11, Color.LTGRAY, false); dbg.setGravity(Gravity.CENTER); tp.addView(dbg); dbg.setOnClickListener(vv -> showTech = !showTech);
        fr.addView(tp, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        ctl = new LinearLayout(this); ctl.setGravity(Gravity.CENTER);
        ctl.setPadding(UI.dp(this, 8), UI.dp(this, 12), UI.dp(this, 8), UI.dp(this, 28));
        fr.addView(ctl, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(fr);
        // Re-attaches tracks that already exist to the new renderers, as after a rebuild during a
        // call.
        try { if (rvt != null) rvt.addSink(remoteV); if (vtrack != null) vtrack.addSink(localV); } catch (Exception e) {}
    }

    /** In-call control button : grand cercle coloré style capsule. */
    public TextView cbtn(String t, int bg, int fg) {
        // Sized to the current button count so the row never overflows on small
        // screens (4 audio buttons vs 5 video vs 2 incoming).
        int n = video ? 5 : ((incoming && !accepted) ? 2 : 4); int sw = getResources().getDisplayMetrics().widthPixels;
        // want scales 62 by Look.btnPct as a percentage; share divides the width left after the 24
        // allowance and all margins. With 1080 px, five buttons and allowances of 72 and 24 px,
        // share is (1080 - 72 - 120) / 5 = 177, and the size is the smaller of want and share but
        // never under the 42 minimum.
        int marg = UI.dp(this, 8); int want = UI.dp(this, Math.round(Look.btnPct() * 62f / 100f));
        int share = (sw - UI.dp(this, 24) - marg * n) / Math.max(1, n);
        int sz = Math.max(UI.dp(this, 42), Math.min(want, share));
        // Label size is 36% of the button diameter, converted from pixels by display density.
        TextView tv = UI.tv(this, t, (sz / getResources().getDisplayMetrics().density) * 0.36f, fg, true);
        tv.setGravity(Gravity.CENTER); GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL); gd.setColor(bg);
        tv.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz); lp.setMargins(marg / 2, 0, marg / 2, 0); tv.setLayoutParams(lp); return tv;
    }
    /** Button fill color from the user's look settings. */
    public int btnFill() { return Look.btnColor(); }

    /** Icône en cercle coloré. */
    public View cbtn(int icon, int bg, int fg) {
        // Same sizing as the text button; the returned view must already carry
        // LinearLayout.LayoutParams for the cast below.
        int n = video ? 5 : ((incoming && !accepted) ? 2 : 4); int sw = getResources().getDisplayMetrics().widthPixels;
        int marg = UI.dp(this, 8); int want = UI.dp(this, Math.round(Look.btnPct() * 62f / 100f));
        int share = (sw - UI.dp(this, 24) - marg * n) / Math.max(1, n);
        int sz = Math.max(UI.dp(this, 42), Math.min(want, share));
        View v = Icons.button(this, icon, Math.round(sz / getResources().getDisplayMetrics().density), true, bg, fg);
        v.setElevation(UI.dp(this, 4));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams(); lp.setMargins(marg / 2, 0, marg / 2, 0); return v; }

    /**
     * Rebuilt on every state change since icons and colours depend on the flags. Unaccepted
     * incoming shows decline and accept only; otherwise mic, camera controls, speaker and hang-up,
     * four buttons for audio and five for video, matching the count cbtn sizes for.
     */
    public void buildControls() {
        ctl.removeAllViews();
        if (incoming && !accepted) {
            View dec = cbtn(Icons.HANGUP, 0xFFE53935, 0xFFFFFFFF), acc = cbtn(video ? Icons.VIDEO : Icons.PHONE, 0xFF2ECC71, 0xFF111111);
            // Declining sets declined so end writes no missed-call entry.
            dec.setOnClickListener(v -> { declined = true; end(true); }); acc.setOnClickListener(v -> accept());
            ctl.addView(dec); ctl.addView(acc); return; }
        View mic = cbtn(muted ? Icons.MICOFF : Icons.MIC, muted ? 0xFFFFFFFF : btnFill(), muted ? 0xFF111111 : 0xFFFFFFFF), spk = cbtn(speaker ? Icons.SPEAKER : Icons.SPKOFF, speaker ? 0xFFFFFFFF : btnFill(), speaker ? 0xFF111111 : 0xFFFFFFFF), end = cbtn(Icons.HANGUP, 0xFFE53935, 0xFFFFFFFF);
        // Muting disables the local audio track rather than the microphone itself.
        mic.setOnClickListener(v -> { muted = !muted; if (track != null) track.setEnabled(!muted); buildControls(); });
        // Proximity screen-off depends on the route, so updProx follows every speaker toggle.
        spk.setOnClickListener(v -> { speaker = !speaker; route(speaker); updProx(); buildControls(); });
        end.setOnClickListener(v -> end(true)); ctl.addView(mic);
        // On an audio call the camera button asks to upgrade to video on the same connection.
        if (!video) { View cam = cbtn(Icons.VIDEO, btnFill(), 0xFFFFFFFF); cam.setOnClickListener(v -> upgradeVideo()); ctl.addView(cam); }
        if (video) {
            // Bouton caméra : icône videocam / videocam_off selon l'état.
            View cam = cbtn(camOn ? Icons.VIDEO : Icons.CAMOFF, camOn ? btnFill() : 0xFFFFFFFF, camOn ? 0xFFFFFFFF : 0xFF111111), sw = cbtn(Icons.FLIP, btnFill(), 0xFFFFFFFF);
            // Turning the camera off disables the sent track and hides the preview without
            // stopping capture.
            cam.setOnClickListener(v -> { camOn = !camOn; if (vtrack != null) vtrack.setEnabled(camOn); if (localV != null) localV.setVisibility(camOn ? View.VISIBLE : View.INVISIBLE); buildControls(); });
            // Mirroring follows the flag, so the preview is mirrored only for the front camera.
            sw.setOnClickListener(v -> { if (capturer instanceof CameraVideoCapturer) ((CameraVideoCapturer) capturer).switchCamera(null); frontCam = !frontCam; if (localV != null) localV.setMirror(frontCam); });
            ctl.addView(cam); ctl.addView(sw);
        }
        ctl.addView(spk); ctl.addView(end);
    }
    /**
     * On API 31+ the speaker choice picks the built-in speaker; otherwise a listed headset wins
     * over the earpiece, the last one listed if several. If no device is found or setting it
     * fails, setSpeakerphoneOn is the fallback, which is also the only path on older versions and
     * after any exception.
     */
    public void route(boolean sp) { try { if (Build.VERSION.SDK_INT >= 31) {
                // Android 12+: pick a communication device; a connected headset wins over the earpiece.
                List<AudioDeviceInfo> ds = am.getAvailableCommunicationDevices();
                AudioDeviceInfo pick = null, any = null, head = null;
                for (AudioDeviceInfo d : ds) { int t = d.getType();
                    if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && sp) pick = d;
                    if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) any = d;
                    if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                            || t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || t == AudioDeviceInfo.TYPE_USB_HEADSET) head = d; }
                if (!sp) pick = head != null ? head : any;
                if (pick != null && am.setCommunicationDevice(pick)) return; } am.setSpeakerphoneOn(sp);
                } catch (Exception e) { try { am.setSpeakerphoneOn(sp); } catch (Exception r) {} } }
    /**
     * Held only while connected on the earpiece; the timeout is 4 h (14,400,000 ms), and any other
     * state releases it.
     */
    public void updProx() {
        // Proximity screen-off while connected on the earpiece.
        try {
            if (connectedOnce && !speaker && !ended) {
                if (prox == null) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) prox = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "lockq:call");
                } if (prox != null && !prox.isHeld()) prox.acquire(4 * 60 * 60 * 1000L);
            } else if (prox != null && prox.isHeld()) prox.release(); } catch (Exception e) {} }
    /**
     * Switches to communication mode and takes transient focus for voice. A call volume at or
     * below a third of the maximum is raised to two thirds, e.g. max 7: volume 2 or less becomes
     * 4. route runs even if an earlier step threw.
     */
    public void audioOn() { try { am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            AudioFocusRequest r = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(afl).build(); focusReq = r; am.requestAudioFocus(r);
            // Keep the mic unmuted and the call volume audible.
            am.setMicrophoneMute(false);
            int vmax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) <= vmax / 3)
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Math.max(1, vmax * 2 / 3), 0);
        } catch (Exception e) {} route(speaker); }
    /**
     * Undoes audioOn, abandoning the stored focus request when there is one and otherwise the
     * listener.
     */
    public void audioOff() { try { if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
                if (focusReq instanceof AudioFocusRequest) am.abandonAudioFocusRequest((AudioFocusRequest) focusReq); else am.abandonAudioFocus(afl);
                am.setMode(AudioManager.MODE_NORMAL); am.setSpeakerphoneOn(false);
            } catch (Exception e) {} }
    /** Info audio remontée depuis les callbacks WebRTC AUDIO_THREAD → thread UI. */
    public void audioErr(String what) { runOnUiThread(() -> Toast.makeText(this,
            "audio: " + what, Toast.LENGTH_LONG).show()); }

    // =======================
    //  WebRTC
    // =======================
    public void init() {
        // Called from startCall and answer: audio mode, foreground service, WebRTC setup, audio
        // module, factory, configuration, connection, stats loop, audio track, then camera.
        // yieldTo tears down first so it can run again.
        audioOn();
        // Foreground service while the call is alive
        ContextCompat.startForegroundService(this,
                new Intent(this, CallService.class).putExtra("peer", peer).putExtra("video", video));
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
        adm = JavaAudioDeviceModule.builder(getApplicationContext())
                // Hardware AEC/NS off; echo cancelling and noise suppression come from the audio constraints below.
                .setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false)
                // These callbacks run on the audio thread; audioErr moves the report to the UI thread.
                .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                    public void onWebRtcAudioRecordInitError(String e) { audioErr("mic init: " + e); }
                    public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode c, String e) { audioErr("mic start: " + e); }
                    public void onWebRtcAudioRecordError(String e) { audioErr("mic: " + e); } })
                .setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                    public void onWebRtcAudioTrackInitError(String e) { audioErr("spk init: " + e); }
                    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode c, String e) { audioErr("spk start: " + e); }
                    public void onWebRtcAudioTrackError(String e) { audioErr("spk: " + e); } })
                .createAudioDeviceModule();
        // Clears both mute flags on the audio module itself so the call starts audible both ways.
        adm.setSpeakerMute(false);
        adm.setMicrophoneMute(false);
        PeerConnectionFactory.Builder fb = PeerConnectionFactory.builder().setAudioDeviceModule(adm);
        // Both branches create the EGL context if missing so codec factories and renderers share
        // it.
        if (video) { if (egl == null) egl = EglBase.create(); fb.setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true)); fb.setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())); }
        else { if (egl == null) egl = EglBase.create(); fb.setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true)); fb.setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())); }
        factory = fb.createPeerConnectionFactory();
        // Prefer H.264 in the SDP when a hardware encoder supports it.
        try { for (VideoCodecInfo c : new HardwareVideoEncoderFactory(egl.getEglBaseContext(), true, true).getSupportedCodecs())
                if ("H264".equalsIgnoreCase(c.name)) preferH264 = true; } catch (Throwable t) {}

        // STUN/TURN servers are used only with Net.worldCalls, Conn.authed and Net.online all
        // true; otherwise the list is empty. Relay-only transport applies only when servers are
        // used.
        boolean useServers = Net.worldCalls() && Conn.authed && Net.online();
        List<PeerConnection.IceServer> ice = useServers ? Net.iceServers() : new ArrayList<PeerConnection.IceServer>();
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(ice);
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        if (useServers && Net.relayOnly()) cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
        // Continual gathering keeps producing candidates as interfaces change, which the later ICE
        // restarts rely on.
        cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        cfg.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // ECDSA certificates produce the sha-256 fingerprint that extractFp reads for the
        // verification code.
        cfg.keyType = PeerConnection.KeyType.ECDSA;
        cfg.iceCandidatePoolSize = 4;
        cfg.enableDscp = true; // marque EF (audio prio VoIP) ; no-op si OS/routeur l'ignore
        cfg.audioJitterBufferFastAccelerate = true;

        // Observer callbacks arrive on WebRTC threads; state strings are stored directly and UI
        // work is posted to the main thread.
        pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
            public void onSignalingChange(PeerConnection.SignalingState s) {}
            public void onIceCandidate(IceCandidate c) {
                // Candidates rejected by Net.lanCandidate are not sent; the peer applies lanIce to
                // what it receives as well.
                if (c == null || !Net.lanCandidate(c.sdp)) return; Net.post(peer, J(
                    "t", "c_ice", "mid", c.sdpMid, "idx", c.sdpMLineIndex, "sdp", c.sdp)); }
            public void onConnectionChange(PeerConnection.PeerConnectionState s) { connState = s.name(); }
            public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
                iceState = s.name();
                // A connected state calls onConnected, which acts only once. A later drop
                // schedules recovery in 3 s and a hang-up check in 10 s; drops before the first
                // connect are left to the timeout.
                boolean online = s == PeerConnection.IceConnectionState.CONNECTED || s == PeerConnection.IceConnectionState.COMPLETED;
                runOnUiThread(() -> {
                    if (ended) return;
                    if (online) onConnected();
                    else if (connectedOnce) { scheduleRecover(3000); h.postDelayed(discCheck, 10000); }
                });
            }
            public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
            public void onIceConnectionReceivingChange(boolean r) {}
            public void onIceCandidatesRemoved(IceCandidate[] c) {}
            public void onAddStream(org.webrtc.MediaStream stream) {}
            public void onRemoveStream(org.webrtc.MediaStream stream) {}
            public void onDataChannel(org.webrtc.DataChannel dc) {}
            public void onRenegotiationNeeded() {}
            public void onAddTrack(RtpReceiver r, org.webrtc.MediaStream[] s) {
                MediaStreamTrack tr = r.track();
                // The remote video track is kept in rvt so renderer rebuilds and c_reans handling
                // can attach it again.
                if (tr instanceof VideoTrack) { rvt = (VideoTrack) tr;
                    // The sink is attached on the UI thread. buildCallLayout attaches rvt again
                    // whenever it recreates the renderers.
                    runOnUiThread(() -> { try { if (rvt != null && remoteV != null) rvt.addSink(remoteV); } catch (Exception e) {} }); }
            } });
        // Stats loop start AFTER PC is ready
        h.removeCallbacks(statsTick); h.post(statsTick);

        // Audio processing constraints
        MediaConstraints ac = new MediaConstraints();
        // Legacy processing keys added as optional constraints, all set to "true".
        for (String k : new String[]{
                "googEchoCancellation","googEchoCancellation2","googAutoGainControl",
                "googNoiseSuppression","googHighpassFilter","googTypingNoiseDetection" })
            ac.optional.add(new MediaConstraints.KeyValuePair(k, "true"));
        // The camera track later joins the same stream id "s0".
        asrc = factory.createAudioSource(ac); track = factory.createAudioTrack("a0", asrc);
        pc.addTrack(track, Collections.singletonList("s0"));

        if (video) addCamera();
        // Creating the connection can change routing, so the loudspeaker choice is applied again.
        if (speaker) route(true); // Force haut-parleur/communication après création PC
    }

    /** Starts the camera (after switching the call service to video) and adds its track. */
    public void addCamera() {
        // The foreground service is told about video before the camera opens.
        try { ContextCompat.startForegroundService(this,
                new Intent(this, CallService.class).putExtra("peer", peer).putExtra("video", true)); } catch (Exception e) {}
        try { Camera2Enumerator en = new Camera2Enumerator(this); String front = null, back = null;
            // Keeps the last front camera listed, else the last back one; with none, the call
            // stays audio-only.
            for (String dn : en.getDeviceNames()) { if (en.isFrontFacing(dn)) front = dn; else back = dn; }
            String cam = front != null ? front : back; if (cam == null) return;
            capturer = en.createCapturer(cam, null);
            if (capturer == null || egl == null) return;
            sth = SurfaceTextureHelper.create("cap", egl.getEglBaseContext());
            vsrc = factory.createVideoSource(capturer.isScreencast());
            capturer.initialize(sth, this, vsrc.getCapturerObserver());
            // Starts at 1280x720 30 fps and resets capW and vMax to match, whatever an earlier
            // qosTick step chose.
            capturer.startCapture(1280, 720, 30); capW = 1280; vMax = V_MAX_720;
            vtrack = factory.createVideoTrack("v0", vsrc); vtrack.setEnabled(camOn);
            // Adding the track requires a new offer or answer, which upgradeVideo and reAnswer
            // create right after calling this.
            pc.addTrack(vtrack, Collections.singletonList("s0"));
            if (localV != null) vtrack.addSink(localV);
        } catch (Exception e) {}
    }

    /** Mid-call video opt-in: renegotiate ON THE SAME connection (no hang-up = no re-ring). */
    public void upgradeVideo() {
        // Flags are set before permission; if it is denied the call ends. With no connection yet,
        // startCall makes a video offer; otherwise the camera joins the existing connection and a
        // new offer goes out, as c_re once an answer has been applied or as a fresh c_offer while
        // the peer is still ringing.
        if (video || ended) return; video = true; speaker = true;
        needMedia(() -> { buildCallUi(); buildControls(); st.setText(connectedOnce ? "" : getString(R.string.video_calling));
            if (pc == null) { startCall(); return; }
            addCamera(); route(true); MediaConstraints mc = new MediaConstraints();
            pc.createOffer(new SdpAdapter() {
                public void onCreateSuccess(SessionDescription sd) { sd = tuned(sd); localSdp = sd.description; refreshEncCode();
                    pc.setLocalDescription(new SdpAdapter(), sd);
                    Net.post(peer, J("t", remoteSet ? "c_re" : "c_offer", "sdp", sd.description, "vid", 1)); }
            }, mc); });
    }

    /** Renegotiation from the peer: optionally add a local camera and answer the new offer. */
    public void reAnswer(String osdp, boolean addLocalCam) {
        // remoteSdp is updated first so codes derived during this exchange use the new
        // fingerprint. The camera is added after the remote offer is applied so the answer
        // includes it; the answer is sent as c_reans.
        if (pc == null || ended) return;
        remoteSdp = osdp;
        pc.setRemoteDescription(new SdpAdapter() {
            public void onSetSuccess() {
                if (addLocalCam && vtrack == null) addCamera();
                MediaConstraints mc = new MediaConstraints();
                pc.createAnswer(new SdpAdapter() {
                    public void onCreateSuccess(SessionDescription sd) { sd = tuned(sd); localSdp = sd.description; refreshEncCode();
                        pc.setLocalDescription(new SdpAdapter(), sd);
                        Net.post(peer, J("t", "c_reans", "sdp", sd.description)); }
                }, mc);
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, osdp));
    }

    /**
     * Caller path: init, ringback tone, then an offer whose vid flag tells the callee to show a
     * video call.
     */
    public void startCall() { init(); startTone(); pc.createOffer(new SdpAdapter() {
            public void onCreateSuccess(SessionDescription sd) { sd = tuned(sd); localSdp = sd.description; refreshEncCode();
                pc.setLocalDescription(new SdpAdapter(), sd);
                Net.post(peer, J("t", "c_offer", "sdp", sd.description, "vid", video ? 1 : 0)); }
        }, new MediaConstraints()); }

    /**
     * Accepting cancels the ringing and notification and restarts the timeout at 30 s for
     * connecting.
     */
    public void accept() { accepted = true;
        stopRing(); NetService.callCancel(this); buildControls();
        st.setText("…");
        h.removeCallbacks(timeout); h.postDelayed(timeout, 30000); needMedia(this::answer); }

    public void answer() {
        // An offer without a fingerprint, or with SDES keys, ends the call instead of answering.
        if (offer == null || !secureSdp(offer)) { end(true); return; }
        init(); remoteSdp = offer;
        pc.setRemoteDescription(new SdpAdapter() {
            public void onSetSuccess() {
                // remoteSet is set before draining, so candidates arriving from here on are
                // applied directly rather than buffered.
                remoteSet = true; drain();
                pc.createAnswer(new SdpAdapter() {
                    public void onCreateSuccess(SessionDescription sd) { sd = tuned(sd); localSdp = sd.description; refreshEncCode();
                        pc.setLocalDescription(new SdpAdapter(), sd);
                        Net.post(peer, J("t", "c_answer", "sdp", sd.description)); }
                }, new MediaConstraints());
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, offer));
    }

    /**
     * Only the caller restarts, only after an answer was applied, and at most 6 times per call;
     * the IceRestart constraint makes the offer carry new ICE credentials and is sent as c_re.
     */
    public void restartIce() {
        if (ended || pc == null || incoming || !remoteSet || restarts >= 6) return;
        restarts++;
        MediaConstraints mc = new MediaConstraints();
        mc.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        pc.createOffer(new SdpAdapter() {
            public void onCreateSuccess(SessionDescription sd) { sd = tuned(sd); localSdp = sd.description; refreshEncCode(); pc.setLocalDescription(new SdpAdapter(), sd);
                Net.post(peer, J("t", "c_re", "sdp", sd.description)); }
        }, mc);
    }

    /**
     * Shares the buf lock with the c_ice branch of signal, so a candidate cannot be buffered after
     * the drain and then be missed.
     */
    public void drain() { if (pc == null) return; synchronized (buf) { for (IceCandidate c : buf) pc.addIceCandidate(c); buf.clear(); } }

    /**
     * Called whenever either SDP changes, possibly on a WebRTC thread, so the dialog update is
     * posted to the UI thread.
     */
    public void refreshEncCode() {
        callCode = deriveCallCode(localSdp, remoteSdp);
        runOnUiThread(() -> {
            if (ended) return;
            if (encDialogCode != null) encDialogCode.setText(callCode != null
                    ? formatCode75(callCode) : getString(R.string.call_enc_wait));
        });
    }

    /**
     * Dispatches one incoming signal by its "t" field; after end everything is ignored.
     */
    public void signal(JSONObject j) {
        if (ended) return;
        String t = j.optString("t");
        // An answer or renegotiation without a fingerprint, or with SDES keys, ends the call at
        // once.
        if ((t.equals("c_answer") || t.equals("c_re") || t.equals("c_reans"))
                && !secureSdp(j.optString("sdp"))) { end(true); return; }
        // While still ringing, a newer offer replaces the stored one and can switch the screen to
        // video; an insecure one is ignored. An offer after accept, or on the caller side, matches
        // no branch and is dropped.
        if (t.equals("c_offer") && incoming && !accepted) {
            if (!secureSdp(j.optString("sdp"))) return;
            offer = j.optString("sdp");
            if (j.optInt("vid") == 1 && !video) {
                video = true; speaker = true;
                buildCallUi(); buildControls();
                st.setText(R.string.incoming_video);
            }
        }
        else if (t.equals("c_answer") && !remoteSet && pc != null) {
            stopTone();
            st.setText("…");
            remoteSdp = j.optString("sdp"); refreshEncCode();
            pc.setRemoteDescription(new SdpAdapter() {
                public void onSetSuccess() { remoteSet = true; drain(); }
            }, new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp));
        }
        else if (t.equals("c_ice")) {
            if (!lanIce(j)) return;
            // Applied directly once the remote description is set; otherwise buffered for drain.
            IceCandidate c = ice(j); synchronized (buf) { if (remoteSet && pc != null) pc.addIceCandidate(c); else buf.add(c); } }
        else if (t.equals("c_re") && pc != null) {
            // Peer renegotiation; a video upgrade needs camera permission first.
            final String osdp = j.optString("sdp");
            // A peer switching to video first needs camera permission here; only then are the UI
            // rebuilt and the answer sent with the local camera added.
            if (j.optInt("vid") == 1 && !video) {
                video = true; speaker = true;
                needMedia(() -> { buildCallUi(); buildControls(); reAnswer(osdp, true); });
            } else reAnswer(osdp, false);
        }
        else if (t.equals("c_reans") && pc != null) {
            // After applying the renegotiation answer, the remote video track is attached to the
            // renderer again.
            remoteSdp = j.optString("sdp"); refreshEncCode(); pc.setRemoteDescription(new SdpAdapter() { public void onSetSuccess() { runOnUiThread(() -> { try { if (rvt != null && remoteV != null) rvt.addSink(remoteV); } catch (Exception e) {} }); } }, new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp));
        }
        else if (t.equals("c_rq") && pc != null && !incoming)
            restartIce();
        else if (t.equals("c_bye")) end(false);
    }

    /**
     * Idempotent through ended. Hides the bubble, closes the dialog, stops sounds, drops every
     * pending runnable, cancels the notification, sends a bye when notify is set, logs the call
     * and finishes; media itself is released in onDestroy.
     */
    public void end(boolean notify) {
        if (ended) return; ended = true; CallBubble.hide(); try { if (encDlg != null) { encDlg.dismiss(); encDlg = null; encDialogCode = null; } } catch (Exception e) {}
        stopRing(); stopTone(); h.removeCallbacksAndMessages(null); NetService.callCancel(this);
        if (notify) Net.post(peer, J("t", "c_bye"));
        // Skips the log only for an incoming call that was declined before being accepted.
        if (!incoming || accepted || !declined) {
            // Connected calls log their duration, e.g. a 95 s video call gives "vcall:95"; an
            // unaccepted incoming call gives "missed", anything else "noans".
            String ev = connectedOnce ? ((video ? "vcall:" : "call:") + ((SystemClock.elapsedRealtime() - connT) / 1000)) : ((incoming && !accepted) ? "missed" : "noans");
            Store.addSys(peer, ev); Net.ping(peer);
        }
        finish();
    }

    /**
     * Runs once per call: records connT, applies sender limits, first quality tick after 2.5 s,
     * then stops ringback and timeout, starts the timer and proximity handling and redraws
     * controls.
     */
    public void onConnected() { if (connectedOnce || ended) return; connectedOnce = true; connT = SystemClock.elapsedRealtime();
        tuneSenders(); h.postDelayed(qosTick, 2500);
        stopTone(); h.removeCallbacks(timeout); h.post(timer); updProx(); buildControls(); }

    /** Glare: drop our own unanswered call attempt and answer the peer's offer instead. */
    public void yieldTo(JSONObject o) {
        // Applies only to an outgoing attempt that has no answer applied and never connected.
        if (ended || incoming || remoteSet || connectedOnce) return;
        String sdp = o.optString("sdp"); if (!secureSdp(sdp)) return;
        boolean vid = o.optInt("vid") == 1, oldVideo = video;
        // The own connection is torn down so answer can build a fresh one through init.
        stopTone(); h.removeCallbacks(timeout); teardownPc();
        // The activity switches to the callee role as already accepted, so buildControls shows
        // in-call buttons and answer runs after permission.
        incoming = true; accepted = true; offer = sdp; remoteSet = false;
        video = vid; speaker = vid;
        // Only buildCallUi is conditional, needed when the video mode changed or video renderers
        // are missing; buildControls always runs.
        if (oldVideo != video || (video && remoteV == null)) buildCallUi(); buildControls();
        st.setText("…"); h.postDelayed(timeout, 30000);
        needMedia(this::answer);
    }

    /**
     * Disposes the connection before capture, tracks and sources, the factory before the audio
     * module, then clears the fields so init can rebuild.
     */
    public void teardownPc() {
        h.removeCallbacks(statsTick); h.removeCallbacks(qosTick);
        try { if (pc != null) { pc.close(); pc.dispose(); pc = null; } } catch (Exception e) {}
        try { if (capturer != null) { capturer.stopCapture(); capturer.dispose(); capturer = null; } } catch (Exception e) {}
        try { if (vtrack != null) { if (localV != null) vtrack.removeSink(localV); vtrack.dispose(); vtrack = null; }
            if (vsrc != null) { vsrc.dispose(); vsrc = null; } if (sth != null) { sth.dispose(); sth = null; } } catch (Exception e) {}
        try { if (track != null) track.dispose(); if (asrc != null) { asrc.dispose(); asrc = null; } } catch (Exception e) {}
        try { if (factory != null) { factory.dispose(); factory = null; } if (adm != null) { adm.release(); adm = null; } } catch (Exception e) {}
        rvt = null; track = null; remoteSet = false; iceState = ""; connState = "";
    }

    @Override public void onBackPressed() {
        // Back only backgrounds a connected call; before connecting it hangs up.
        if (connectedOnce && !ended) moveTaskToBack(true); else end(true); }

    @Override public void onDestroy() { super.onDestroy();
        // Ownership is read before end runs.
        boolean owner = CallManager.cur == this;
        if (!ended) end(true);
        // This activity's own media is released even when a newer call is already current; the
        // current-call slot, bubble, service and audio mode then belong to that call. Fields
        // already cleared by teardownPc are skipped by their null checks.
        if (owner) { CallManager.cur = null; CallBubble.hide(); }
        // Releases whatever media this activity still holds; fields nulled by teardownPc are
        // skipped by their checks.
        try { if (prox != null && prox.isHeld()) prox.release(); } catch (Exception e) {}
        try { if (capturer != null) { capturer.stopCapture(); capturer.dispose(); } }
        catch (Exception e) {}
        try { if (vtrack != null) vtrack.dispose(); if (vsrc != null) vsrc.dispose();
            if (sth != null) sth.dispose(); if (track != null) track.dispose(); if (asrc != null) asrc.dispose(); } catch (Exception e) {}
        try { if (remoteV != null) remoteV.release(); if (localV != null) localV.release(); } catch (Exception e) {}
        // The EGL context is released after both renderers that use it.
        try { if (egl != null) egl.release(); } catch (Exception e) {}
        try { if (pc != null) { pc.close(); pc.dispose(); } if (factory != null) factory.dispose();
            if (adm != null) { adm.release(); adm = null; } } catch (Exception e) {}
        // A non-owner stops here, leaving the service and audio mode to the current call.
        if (!owner) return;
        try { stopService(new Intent(this, CallService.class)); } catch (Exception e) {}
        if (am != null) audioOff(); }
}
