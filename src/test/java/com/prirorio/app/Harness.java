package com.prirorio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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
    static void click(android.app.Activity a, String t) {
        android.view.View v = find(a.getWindow().getDecorView(), t);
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

    /** Signs a fresh account up (e-mail, password, name, the printed code) from the e-mail step on. */
    static void signUpFrom(LoginActivity a, String email, String pw) {
        a.step = LoginActivity.S_EMAIL;
        a.render();
        a.fEmail.setText(email);
        a.onMain();
        until(() -> a.step == LoginActivity.S_PASS);
        a.fPw.setText(pw);
        a.onMain();
        until(() -> a.step == LoginActivity.S_REG);
        a.fName.setText("Tester");
        a.fPw.setText(pw);
        a.fPw2.setText(pw);
        a.onMain();
        until(() -> a.step == LoginActivity.S_MAIL);
        a.fCode.setText(code(email));
        a.onMain();
        until(a::isFinishing);
    }

    /** Signs a fresh account up through MainActivity -> LoginActivity and returns the home screen, connected. */
    static MainActivity signUp() {
        server();
        signUpFrom(login(), lastEmail = email(), PW);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        until(() -> Conn.authed);
        return m;
    }
}
