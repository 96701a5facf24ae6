package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

/**
 * The call jobs, with this app as one phone and the other phone played here on its own connection
 * of the engine stand-in: the other phone's signals go in through CallManager.onSignal as Net hands
 * them on, and what the app posts to it is taken from Net.post (NetOut) instead of being sealed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallTest.NetOut.class, CallTest.Loopback.class})
public class CallTest {
    static final String PEER = "peer1";
    Application app;
    ActivityController<CallActivity> screen; // the call screen opened last

    /** Net's sending side: what the call code posts is kept here. */
    @Implements(Net.class)
    public static class NetOut {
        static final List<JSONObject> sent = new CopyOnWriteArrayList<>();
        @Implementation protected static void post(String to, JSONObject body) {
            try { sent.add(new JSONObject(body.toString()).put("to", to)); } catch (Exception ignored) {}
        }
    }

    /** The engine stand-in sees only a loopback interface, whatever addresses this machine has:
     *  its host candidates are the same everywhere (127.0.0.1, not a LAN address). */
    @Implements(PeerConnection.class)
    public static class Loopback {
        @Implementation protected static List<java.net.InetAddress> addresses() {
            return Collections.singletonList(java.net.InetAddress.getLoopbackAddress());
        }
    }

    /** The other phone. */
    class Phone implements PeerConnection.Observer {
        final PeerConnection pc;
        final List<IceCandidate> cands = new CopyOnWriteArrayList<>();
        volatile boolean connected, video;

        Phone(boolean withVideo) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions());
            PeerConnectionFactory f = PeerConnectionFactory.builder().createPeerConnectionFactory();
            pc = f.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
            pc.addTrack(f.createAudioTrack("a9", f.createAudioSource(new MediaConstraints())), Collections.singletonList("s9"));
            if (withVideo) pc.addTrack(f.createVideoTrack("v9", f.createVideoSource(false)), Collections.singletonList("s9"));
        }

        /** Creates and applies its own offer or answer; returns the SDP. */
        String local(boolean offer) {
            AtomicReference<String> sdp = new AtomicReference<>();
            SdpAdapter made = new SdpAdapter() { @Override public void onCreateSuccess(SessionDescription d) {
                pc.setLocalDescription(new SdpAdapter(), d); sdp.set(d.description); } };
            if (offer) pc.createOffer(made, new MediaConstraints()); else pc.createAnswer(made, new MediaConstraints());
            Harness.until(() -> sdp.get() != null);
            return sdp.get();
        }

        String answer(String offer) {
            pc.setRemoteDescription(new SdpAdapter(), new SessionDescription(SessionDescription.Type.OFFER, offer));
            return local(false);
        }

        /** Takes the app's answer and the candidates it posted. */
        void take(String answer) {
            AtomicReference<Boolean> set = new AtomicReference<>(false);
            pc.setRemoteDescription(new SdpAdapter() { @Override public void onSetSuccess() { set.set(true); } },
                    new SessionDescription(SessionDescription.Type.ANSWER, answer));
            Harness.until(() -> set.get() && !of("c_ice").isEmpty());
            for (JSONObject c : of("c_ice")) pc.addIceCandidate(CallActivity.ice(c));
        }

        /** Hands its candidates to the app. */
        void sendCandidates() {
            Harness.until(() -> !cands.isEmpty());
            for (IceCandidate c : cands) signal(CallActivity.J("t", "c_ice", "mid", c.sdpMid, "idx", c.sdpMLineIndex, "sdp", c.sdp));
        }

        public void onIceCandidate(IceCandidate c) { cands.add(c); }
        public void onIceConnectionChange(PeerConnection.IceConnectionState s) { connected = s == PeerConnection.IceConnectionState.CONNECTED; }
        public void onAddTrack(RtpReceiver r, MediaStream[] s) { video |= !s[0].videoTracks.isEmpty(); }
        public void onSignalingChange(PeerConnection.SignalingState s) {}
        public void onConnectionChange(PeerConnection.PeerConnectionState s) {}
        public void onIceConnectionReceivingChange(boolean r) {}
        public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
        public void onIceCandidatesRemoved(IceCandidate[] c) {}
        public void onAddStream(MediaStream s) {}
        public void onRemoveStream(MediaStream s) {}
        public void onDataChannel(org.webrtc.DataChannel c) {}
        public void onRenegotiationNeeded() {}
    }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Store.p = null;
        Store.init(app);
        NetOut.sent.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After public void tearDown() {
        CallActivity c = CallManager.cur;
        if (c != null && !c.ended) c.end(false);
        CallManager.cur = null;
        CallManager.pending.clear();
    }

    /** A signal from the other phone, as Net hands it on (stamped now). */
    static void signal(JSONObject s) {
        try { CallManager.onSignal(PEER, s.put("ts", System.currentTimeMillis())); } catch (Exception e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app posted to the other phone, of type t. */
    static List<JSONObject> of(String t) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : NetOut.sent) if (s.optString("t").equals(t) && s.optString("to").equals(PEER)) l.add(s);
        return l;
    }

    static JSONObject await(String t) {
        Harness.until(() -> !of(t).isEmpty());
        List<JSONObject> l = of(t);
        return l.get(l.size() - 1);
    }

    static String lastSys() {
        JSONArray m = Store.msgs(PEER);
        for (int i = m.length() - 1; i >= 0; i--) if (m.optJSONObject(i).optBoolean("sys")) return m.optJSONObject(i).optString("text");
        return "";
    }

    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /** The other phone calls: its offer and candidates arrive, the phone rings, the call screen opens. */
    CallActivity ringing(Phone p, boolean video) {
        signal(CallActivity.J("t", "c_offer", "sdp", p.local(true), "vid", video ? 1 : 0));
        p.sendCandidates();
        Harness.next(CallActivity.class); // CallManager opens the call screen, and NetService's notification can too
        Intent ring = shadowOf(shadowOf(nm()).getNotification(42).fullScreenIntent).getSavedIntent();
        CallActivity a = (screen = Robolectric.buildActivity(CallActivity.class, ring).setup()).get();
        assertTrue(a.incoming && !a.ended);
        return a;
    }

    /** Answers on the call screen and waits until both phones are connected. */
    void answer(CallActivity a, Phone p) {
        a.ctl.getChildAt(1).performClick();
        p.take(await("c_answer").optString("sdp"));
        Harness.until(() -> a.connectedOnce && p.connected);
        assertNull(shadowOf(nm()).getNotification(42));
    }

    /** The app calls from the chat's call button; the call screen opens and posts its offer. */
    CallActivity calling() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("id", PEER)).setup().get();
        chat.call(false);
        CallActivity a = (screen = Robolectric.buildActivity(CallActivity.class, Harness.next(CallActivity.class)).setup()).get();
        assertFalse(a.incoming);
        await("c_offer");
        return a;
    }

    @Test public void voiceCallBothWays() throws Exception {
        Phone p = new Phone(false);
        CallActivity b = ringing(p, false);
        ActivityController<CallActivity> first = screen;
        assertEquals(app.getString(R.string.incoming), b.st.getText().toString());
        answer(b, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(b.st.getText().toString(), b.st.getText().toString().contains("0:03"));
        signal(CallActivity.J("t", "c_bye")); // the caller hangs up
        assertTrue(b.ended && b.isFinishing());
        assertTrue(lastSys().startsWith("call:"));

        NetOut.sent.clear();
        Phone q = new Phone(false);
        CallActivity a = calling();
        first.destroy(); // the ended call's screen goes only now: it still lets go of its own connection
        assertFalse(b.pc.setBitrate(null, null, null));
        assertSame(a, CallManager.cur);
        signal(CallActivity.J("t", "c_answer", "sdp", q.answer(await("c_offer").optString("sdp"))));
        Harness.until(() -> a.remoteSet);
        q.sendCandidates();
        for (JSONObject c : of("c_ice")) q.pc.addIceCandidate(CallActivity.ice(c));
        Harness.until(() -> a.connectedOnce && q.connected);
        a.ctl.getChildAt(a.ctl.getChildCount() - 1).performClick(); // hang up
        assertTrue(a.ended && a.isFinishing());
        await("c_bye");
        assertTrue(lastSys().startsWith("call:"));
    }

    @Test public void declinedAndUnansweredCallsEnd() throws Exception {
        CallActivity b = ringing(new Phone(false), false);
        b.ctl.getChildAt(0).performClick(); // decline
        assertTrue(b.ended && b.isFinishing());
        await("c_bye");
        assertNull(shadowOf(nm()).getNotification(42));

        CallActivity a = calling();
        signal(CallActivity.J("t", "c_bye")); // the other phone declines
        assertTrue(a.ended);
        assertEquals("noans", lastSys());

        NetOut.sent.clear();
        CallActivity u = calling();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertTrue(u.ended);
        await("c_bye");
        assertEquals("noans", lastSys());

        NetOut.sent.clear();
        CallActivity r = ringing(new Phone(false), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertTrue(r.ended);
        await("c_bye");
        assertEquals("missed", lastSys());
    }

    @Test public void videoCallControlsAndBubble() throws Exception {
        CameraManager cams = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
            ((ShadowCameraCharacteristics) Shadow.extract(cc)).set(CameraCharacteristics.LENS_FACING,
                    i == 0 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(cams).addCamera(String.valueOf(i), cc);
        }
        Phone p = new Phone(true);
        CallActivity a = ringing(p, true);
        assertTrue(a.video);
        answer(a, p);
        assertNotNull(a.vtrack);      // its camera is sent ...
        assertTrue(p.video);          // ... and the other phone receives it
        Harness.until(() -> a.rvt != null); // the other phone's video arrives
        // controls: mic, camera, switch, speaker, hang up
        a.ctl.getChildAt(1).performClick();
        assertFalse(a.camOn);
        assertEquals(View.INVISIBLE, a.localV.getVisibility());
        a.ctl.getChildAt(1).performClick();
        assertTrue(a.camOn);
        assertEquals(View.VISIBLE, a.localV.getVisibility());
        a.ctl.getChildAt(2).performClick();
        assertFalse(a.frontCam);
        a.ctl.getChildAt(0).performClick();
        assertTrue(a.muted);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(a.speaker && am.isSpeakerphoneOn());
        a.ctl.getChildAt(3).performClick();
        assertFalse(a.speaker || am.isSpeakerphoneOn());

        // leaving the call screen floats the bubble; tapping it brings the call back
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int windows = wm.getViews().size();
        screen.pause().stop();
        assertEquals(windows + 1, wm.getViews().size());
        View bubble = wm.getViews().get(windows);
        long t = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent back = Harness.next(CallActivity.class);
        assertEquals(PEER, back.getStringExtra("peer"));
        screen.restart().resume();
        assertEquals(windows, wm.getViews().size());
        assertFalse(a.ended);
    }

    @Test public void settingsSteerCalls() throws Exception {
        // calls from nobody: the offer is refused and nothing rings
        Store.ps("callm", "nobody");
        signal(CallActivity.J("t", "c_offer", "sdp", new Phone(false).local(true), "vid", 0));
        await("c_bye");
        assertNull(shadowOf(nm()).getNotification(42));
        assertNull(shadowOf(app).getNextStartedActivity());
        Store.ps("callm", "all");

        // LAN only: of the engine's candidates only the LAN one goes out (not its loopback one nor
        // one from outside the LAN), and a candidate from outside the LAN is not taken
        Store.pb("world", false);
        NetOut.sent.clear();
        CallActivity a = calling();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        java.lang.reflect.Field obs = PeerConnection.class.getDeclaredField("obs");
        obs.setAccessible(true);
        PeerConnection.Observer engine = (PeerConnection.Observer) obs.get(a.pc);
        engine.onIceCandidate(new IceCandidate("0", 0, "candidate:7 1 udp 2122260223 203.0.113.9 40000 typ host"));
        engine.onIceCandidate(new IceCandidate("0", 0, "candidate:8 1 udp 2122260223 192.168.7.3 40000 typ host"));
        assertEquals(1, of("c_ice").size());
        assertTrue(of("c_ice").get(0).getString("sdp").contains(" 192.168.7.3 "));
        signal(CallActivity.J("t", "c_ice", "mid", "0", "idx", 0, "sdp", "candidate:1 1 udp 2122260223 203.0.113.7 40000 typ host"));
        assertTrue(a.buf.isEmpty());
        a.end(true);
        Store.pb("world", true);

        // world calls through servers with relay only: no host address of this phone goes out
        // (signed up from the launcher and connected, so world calls may use servers)
        Harness.signUp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        ((ShadowNetworkCapabilities) Shadow.extract(nc)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc); // on the internet
        Store.pb("relay", true);
        NetOut.sent.clear();
        CallActivity r = calling();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(of("c_ice").isEmpty());
        r.end(true);
        Store.pb("relay", false);
        NetOut.sent.clear();
        CallActivity w = calling();
        await("c_ice");
        w.end(true);
    }
}
