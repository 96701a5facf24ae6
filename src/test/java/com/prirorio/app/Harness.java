package com.prirorio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared test helpers: the server stand-in (stubs/server) in-process, the app pointed at it, and a
 *  fresh account signed up through the app's own sign-up path. */
final class Harness {
    static relay.Server srv;
    static int users;
    static final String PW = "password1";
    static String lastEmail; // the e-mail of the account signUp() made last

    private Harness() {}

    /** Starts the server once per JVM (free loopback port, fresh data dir) and points this test's app
     *  at it through Conn's setting. Callable before or after the app starts. */
    static synchronized relay.Server server() {
        try {
            if (srv == null) srv = relay.Server.start("127.0.0.1", 0, Files.createTempDirectory("relay").toFile());
        } catch (Exception e) { throw new RuntimeException(e); }
        Application app = RuntimeEnvironment.getApplication();
        if (Store.ctx != null && Store.ctx != app) { // statics left by an earlier test's app
            Store.p = null;
            Store.ctx = null;
            java.net.Socket s = Conn.sock;
            try { if (s != null) s.close(); } catch (Exception ignored) {}
            Conn.authed = false;
            Conn.out = null;
            Conn.connFails = 0;
            Conn.mySessId = "";
            Conn.setAlerts(null);
            Net.listener = null;
            Thread t = Conn.loop;
            if (t != null) t.interrupt(); // cut its redial wait short
        }
        app.getSharedPreferences("srv", 0).edit().putString("host", "127.0.0.1")
                .putString("port", String.valueOf(srv.port())).putString("pin", srv.pin()).commit();
        return srv;
    }

    /** The last code the server made for this e-mail. */
    static String code(String email) { return server().lastCode(email); }

    /** A new e-mail address for a fresh account. */
    static synchronized String email() { return "user" + (++users) + "x" + Integer.toHexString(new java.util.Random().nextInt()) + "@test.example"; }

    /** Runs the main looper until c holds (30 s at most, real time). */
    static void until(BooleanSupplier c) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the first view under the activity whose text contains t (or its clickable parent). */
    static void click(android.app.Activity a, String t) { click(a.getWindow().getDecorView(), t); }

    /** Clicks the first view under root whose text contains t (or its clickable parent). */
    static void click(android.view.View root, String t) {
        android.view.View v = find(root, t);
        if (v == null) throw new AssertionError("no view with text: " + t);
        while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static android.view.View find(android.view.View v, String t) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(t)) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i), t);
            if (f != null) return f;
        }
        return null;
    }

    /** The views of class k under v, in order, added to out. */
    /** The picture turned a quarter turn clockwise: ZXing misses about 2 % of codes one way up (links are random), so QR tests turn a code that does not read. */
    static android.graphics.Bitmap quarterTurn(android.graphics.Bitmap b) {
        int w = b.getWidth(), h = b.getHeight(); int[] px = new int[w * h], r = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) r[x * h + (h - 1 - y)] = px[y * w + x];
        return android.graphics.Bitmap.createBitmap(r, h, w, android.graphics.Bitmap.Config.ARGB_8888);
    }

    static <T extends android.view.View> java.util.List<T> all(android.view.View v, Class<T> k, java.util.List<T> out) {
        if (k.isInstance(v)) out.add(k.cast(v));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) all(((android.view.ViewGroup) v).getChildAt(i), k, out);
        return out;
    }

    /** Waits for the next started activity of class k and returns its intent (others are skipped). */
    static Intent next(Class<?> k) {
        Intent[] found = {null};
        until(() -> {
            for (Intent i; (i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(k.getName())) { found[0] = i; return true; }
            return false;
        });
        return found[0];
    }

    /** The LoginActivity that MainActivity hands a signed-out user to. */
    static LoginActivity login() {
        // finish() in onCreate skips the rest of the lifecycle, as on a device
        if (!Robolectric.buildActivity(MainActivity.class).create().get().isFinishing()) throw new AssertionError("signed in");
        return Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
    }

    /** From the e-mail step: e-mail and password, and for a new account (reg) name and password twice,
     *  then the printed code. */
    static void withCode(LoginActivity a, String email, String pw, boolean reg) {
        a.step = LoginActivity.S_EMAIL;
        a.render();
        a.fEmail.setText(email);
        a.onMain();
        until(() -> a.step == LoginActivity.S_PASS);
        a.fPw.setText(pw);
        a.onMain();
        if (reg) {
            until(() -> a.step == LoginActivity.S_REG);
            a.fName.setText("Tester");
            a.fPw.setText(pw);
            a.fPw2.setText(pw);
            a.onMain();
        }
        until(() -> a.step == LoginActivity.S_MAIL);
        a.fCode.setText(code(email));
        a.onMain();
    }

    /** Signs a fresh account up (e-mail, password, name, the printed code) from the e-mail step on. */
    static void signUpFrom(LoginActivity a, String email, String pw) {
        withCode(a, email, pw, true);
        until(a::isFinishing);
    }

    /** Signs a fresh account up (email null) or signs in to email, up to the Drive backup step. */
    static LoginActivity toDriveStep(LoginActivity a, String email) {
        boolean reg = email == null;
        withCode(a, reg ? lastEmail = email() : email, PW, reg);
        until(() -> a.step == LoginActivity.S_GOOGLE);
        return a;
    }

    /** The LoginActivity that a sign-out (or a wiped account) hands over to. */
    static LoginActivity signedOutLogin() {
        until(() -> !Auth.loggedIn());
        return Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
    }

    /** Waits for the toast with string res, then clears toasts. */
    static void toast(android.app.Activity a, int res) {
        until(() -> a.getString(res).equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        org.robolectric.shadows.ShadowToast.reset();
    }

    /** A second device ("Tablet") signs in to the last signed-up account; returns its token. */
    static String otherLogin() throws Exception {
        String e = lastEmail;
        JSONObject r = Conn.rpc(new JSONObject().put("op", "log1").put("email", e).put("pwk", Auth.pwk(e, PW)).put("device", "Tablet"));
        r = Conn.rpc(new JSONObject().put("op", "log2").put("flow", r.getString("flow")).put("code", code(e))
                .put("device", "Tablet").put("have", "other"));
        return r.getString("token");
    }

    static boolean sessionAlive(String token) {
        try { return Conn.rpcAs(token, new JSONObject().put("op", "ping")).optBoolean("ok"); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Signs a fresh account up through MainActivity -> LoginActivity and returns the home screen, connected. */
    static MainActivity signUp() {
        server();
        signUpFrom(login(), lastEmail = email(), PW);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        until(() -> Conn.authed);
        return m;
    }

    /** Two accounts that take turns in this one app (Store and Conn are static): each keeps its own
     *  preferences (identity, keys, sessions, chats) and Conn re-authenticates with its token. */
    static final class Two {
        SharedPreferences a, b;
        String idA, idB, mailB;
        MainActivity home;
    }

    /** B signs up (prep runs as B) and leaves; A signs up and, with link, adds B by B's link. A is in front. */
    static Two twoAccounts(boolean link, Runnable prep) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Two t = new Two();
        signUp();
        t.idB = Store.id(); t.mailB = lastEmail;
        if (prep != null) prep.run();
        Net.tx.submit(() -> {}).get();
        String linkB = Store.myLink("mnm2");
        SharedPreferences.Editor e = app.getSharedPreferences("mnmB", 0).edit().clear();
        for (Map.Entry<String, ?> x : app.getSharedPreferences("mnm", 0).getAll().entrySet()) {
            Object v = x.getValue();
            if (v instanceof String) e.putString(x.getKey(), (String) v);
            else if (v instanceof Boolean) e.putBoolean(x.getKey(), (Boolean) v);
            else if (v instanceof Long) e.putLong(x.getKey(), (Long) v);
            else if (v instanceof Integer) e.putInt(x.getKey(), (Integer) v);
            else if (v instanceof Set) e.putStringSet(x.getKey(), (Set<String>) v);
        }
        e.commit();
        t.b = new SecurePrefs(app, app.getSharedPreferences("mnmB", 0));
        Store.reset(); // B leaves this app; A signs up in it
        Net.kick();
        t.home = signUp();
        t.idA = Store.id();
        t.a = Store.p;
        if (link) t.home.handleLink(linkB); // A scans B's QR
        return t;
    }

    /** Switches the app to the other account and waits until Conn is authenticated as it. */
    static void become(SharedPreferences p) throws Exception {
        synchronized (Net.RX) {} // a message being handled finishes first
        Net.tx.submit(() -> {}).get(); // what this account queued goes out under its own keys
        Net.flush();
        Store.p = p;
        Sessions.forgetAll();
        Conn.kick();
        until(() -> !Conn.authed);
        until(() -> Conn.authed);
        Net.flush();
    }
}
