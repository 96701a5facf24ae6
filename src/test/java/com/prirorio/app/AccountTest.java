package com.prirorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: first start and sign-up, sign-in again (errors, fresh start), sign-out, lost session, login alerts. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test public void firstStartGoesThroughOnboardingAndSignUpToHome() throws Exception {
        Harness.server();
        LoginActivity a = Harness.login();
        assertEquals(LoginActivity.S_ONBOARD, a.step);
        Harness.click(a, "Continue →");
        Harness.click(a, "Next →");
        Harness.click(a, "Next → Permissions");
        Harness.click(a, "Continue later");
        assertEquals(LoginActivity.S_EMAIL, a.step);
        String email = Harness.email();
        Harness.signUpFrom(a, email, Harness.PW);
        assertTrue(Auth.loggedIn());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, Harness.next(MainActivity.class)).setup().get();
        Harness.until(() -> Conn.authed);
        assertFalse(m.isFinishing());
        assertEquals("Tester", Store.name());
        JSONArray found = Conn.lookup(Collections.singletonList(email));
        assertEquals(Store.id(), found.getJSONObject(0).getString("id"));
    }

    @Test public void signInErrorsShowTheirMessages() {
        Harness.signUp();
        String email = Harness.lastEmail;
        Auth.logout();
        LoginActivity a = Harness.signedOutLogin();
        a.step = LoginActivity.S_EMAIL;
        a.render();
        a.fEmail.setText("no-at-sign.example");
        a.onMain();
        Harness.toast(a, R.string.nx_email_bad);
        a.fEmail.setText(email);
        a.onMain();
        Harness.until(() -> a.step == LoginActivity.S_PASS);
        a.fPw.setText("wrong-password");
        a.onMain();
        Harness.toast(a, R.string.nx_pw_wrong);
        a.fPw.setText(Harness.PW);
        a.onMain();
        Harness.until(() -> a.step == LoginActivity.S_MAIL);
        String code = Harness.code(email);
        a.fCode.setText(code.equals("000000") ? "111111" : "000000");
        a.onMain();
        Harness.toast(a, R.string.nx_code_bad);
        assertFalse(Auth.loggedIn());
    }

    @Test public void signInAgainOffersRestoreAndFreshStartRegistersTheNewIdentity() throws Exception {
        Harness.signUp();
        String email = Harness.lastEmail, oldId = Store.id();
        Auth.logout();
        LoginActivity a = Harness.signedOutLogin();
        assertNotEquals(oldId, Store.id()); // sign-out made a new identity
        Harness.toDriveStep(a, email);
        assertTrue(a.restore);
        assertFalse(Auth.loggedIn());
        Harness.click(a, a.getString(R.string.nx_gdrive_fresh));
        synchronized (Harness.srv) { // the deletion waits at the server, which meanwhile goes out of reach
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.until(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString).anyMatch(t -> t.contains("Conn.readFrame") && t.contains("Conn.rpcAs")));
            RuntimeEnvironment.getApplication().getSharedPreferences("srv", 0).edit().putString("port", "1").commit();
        }
        Harness.toast(a, R.string.nx_net);
        assertEquals(LoginActivity.S_REG, a.step); // the registration failed: the old account's restore screen is gone
        Harness.server();
        a.fName.setText("Tester"); a.fPw.setText(Harness.PW); a.fPw2.setText(Harness.PW);
        a.onMain();
        Harness.until(() -> a.step == LoginActivity.S_MAIL && "reg".equals(a.mode));
        a.fCode.setText(Harness.code(email));
        a.onMain();
        Harness.until(a::isFinishing);
        Robolectric.buildActivity(MainActivity.class, Harness.next(MainActivity.class)).setup();
        Harness.until(() -> Conn.authed);
        assertEquals(Store.id(), Conn.lookup(Collections.singletonList(email)).getJSONObject(0).getString("id"));
    }

    @Test public void signOutFromSettingsWipesAndEndsTheSession() throws Exception {
        Harness.signUp();
        String token = Auth.token(), id = Store.id();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Harness.click(s, s.getString(R.string.nx_logout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.signedOutLogin();
        assertNotEquals(id, Store.id());
        assertFalse(Harness.sessionAlive(token));
    }

    @Test public void sessionEndedElsewhereWipesTheAccount() throws Exception {
        Harness.signUp();
        String id = Store.id();
        String other = Harness.otherLogin();
        Harness.until(() -> !Conn.getAlerts().isEmpty());
        assertTrue(Conn.rpcAs(other, new JSONObject().put("op", "sess_del").put("id", Conn.mySessId)).optBoolean("ok"));
        Harness.signedOutLogin(); // pushed "kicked"
        assertNotEquals(id, Store.id());
    }

    @Test public void unknownTokenOnReconnectWipesTheAccount() {
        Harness.signUp();
        String id = Store.id();
        Auth.setToken("0000");
        Conn.kick();
        Harness.signedOutLogin(); // auth answered err:"session"
        assertNotEquals(id, Store.id());
    }

    @Test public void newLoginBannerItsMeAndEndSession() throws Exception {
        MainActivity m = Harness.signUp();
        String second = Harness.otherLogin();
        Harness.until(() -> m.loginBanner.getVisibility() == View.VISIBLE);
        Harness.click(m, m.getString(R.string.login_banner_yes));
        Harness.until(() -> m.loginBanner.getVisibility() == View.GONE);
        String third = Harness.otherLogin();
        Harness.until(() -> m.loginBanner.getVisibility() == View.VISIBLE);
        Harness.click(m, m.getString(R.string.login_banner_end));
        Harness.until(() -> m.getString(R.string.login_banner_killed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(Harness.sessionAlive(third));
        assertTrue(Harness.sessionAlive(second));
        assertTrue(Auth.loggedIn());
    }
}
