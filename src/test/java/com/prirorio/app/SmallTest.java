/*
 * Each test starts from a Store initialised anew on the Robolectric application and checks one
 * small component end to end. The components are encrypted preferences across a simulated restart,
 * the chats home-screen widget fed from Store, the new sign-in alert that BaseAct raises, and the
 * password key function against a known vector.
 */
package com.prirorio.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.appwidget.AppWidgetManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** The small classes' jobs: encrypted Store values, the chats widget, the sign-in alert, the password key. */
@RunWith(RobolectricTestRunner.class)
public class SmallTest {
    Application app;

    /**
     * Store.p is cleared before init so each test gets a preferences wrapper built anew from this
     * application.
     */
    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Store.p = null;
        Store.init(app);
    }

    @Test public void storeValuesAreEncryptedSurviveRestartAndKeepTypes() {
        Store.setName("Alice Secret");
        Store.pi("acc", 7);
        // Writes go through Store.p's own editor with long, float and string-set values, so the
        // round trip of each type is checked, not only strings.
        Store.p.edit().putLong("big", 1L << 40).putFloat("fl", 1.5f).putStringSet("partners", new HashSet<>(Arrays.asList("a", "b"))).commit();
        Store.ps("lang", "uk");
        // The raw file is read directly: no stored value may contain the name in plain text.
        SharedPreferences base = app.getSharedPreferences("mnm", Context.MODE_PRIVATE);
        for (Object v : base.getAll().values()) assertFalse(String.valueOf(v).contains("Alice Secret"));
        assertEquals("uk", base.getString("lang", ""));   // BaseAct reads it before Store exists

        Store.p = null;                                    // a new process: key and values come back from disk
        Store.init(app);
        assertEquals("Alice Secret", Store.name());
        Map<String, ?> all = Store.p.getAll();
        assertEquals(7, all.get("acc"));
        assertEquals(1L << 40, all.get("big"));
        assertEquals(1.5f, all.get("fl"));
        // v2 is a flag the store keeps for itself, and the test expects it to be true after
        // reopening.
        assertEquals(Boolean.TRUE, all.get("v2"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), all.get("partners"));
        assertEquals("Alice Secret", all.get("name"));
    }

    @Test public void widgetShowsStoreChatsAndUnreadAfterAMessage() throws Exception {
        Store.p.edit().putString("nx_tok", "t").commit();
        ShadowAppWidgetManager sw = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        int id = sw.createWidget(ChatsWidget.class, R.layout.widget_chats);
        Store.putGroup("gTeam", new JSONObject().put("name", "Team Room"));
        Store.addMsg("gTeam", new JSONObject().put("id", "m1").put("text", "hello widget").put("ts", System.currentTimeMillis()));
        View v = null;
        // The widget's content arrives later, so the loop polls up to 50 times at 100 ms, about
        // five seconds, idling the main looper each round before reading the view again.
        for (int i = 0; i < 50 && (v == null || !text(v).contains("hello widget")); i++) {
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            v = sw.getViewFor(id);
        }
        String t = text(v);
        assertTrue(t, t.contains("Team Room") && t.contains("hello widget"));
        View row = v.findViewById(R.id.row);
        TextView badge = row.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());    // one unread message
        row.performClick();                                // the row opens that chat
        android.content.Intent in = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), in.getComponent().getClassName());
        assertEquals("gTeam", in.getStringExtra("id"));
    }

    @Test public void newSignInIsAskedAboutOnTheScreenInFront() throws Exception {
        // The alert's sess_id s2 differs from this device's s1, and BaseAct is expected to ask
        // about it on whatever screen starts.
        Conn.mySessId = "s1";
        Conn.setAlerts(new org.json.JSONArray().put(new JSONObject().put("id", "al1").put("sess_id", "s2").put("device", "Pixel 9")));
        try {
            Robolectric.buildActivity(BaseAct.class).setup();
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(d);
            assertTrue(Shadows.shadowOf(d).getMessage().toString().contains("Pixel 9"));
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();   // "yes, it was me"
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            // Confirming clears the pending alerts; the finally block resets both statics so that
            // other tests see no alert.
            assertTrue(Conn.getAlerts().isEmpty());
        } finally { Conn.mySessId = ""; Conn.setAlerts(null); }
    }

    @Test public void passwordKeyIsPbkdf2HmacSha256() throws Exception {
        // RFC 7914 section 11 vector
        byte[] k = Kdf.pbkdf2("passwd", "salt".getBytes("UTF-8"), 1, 64);
        assertEquals("55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc49ca9cccf179b645991664b39d77ef317c71b845b1e30bd509112041d3a19783", Crypto.hex(k, 64));
    }

    /**
     * Joins the text of every TextView under v in child order, each followed by |, so assertions
     * can search a single string; null gives an empty string.
     */
    static String text(View v) {
        if (v == null) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
