/*
 * Device security: tracks the activity in front (BaseAct registers it on resume) and asks there
 * about a pending new sign-in (Conn's newest login alert for another session, not yet answered):
 * "it was me" acknowledges it, "no" ends that session, "later" leaves it for the home screen's
 * banner. devName() is this device's name for sign-in and device requests.
 */
package com.prirorio.app;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Set;

public class DevSec {
    public static WeakReference<Activity> top = new WeakReference<>(null);
    /** Alerts already asked about in this process, so none is asked twice. */
    static final Set<String> asked = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Shows the pending sign-in prompt on {@code a}; MainActivity shows the same alert as its banner. */
    public static void promptNewSignIn(Activity a) {
        JSONObject al = Conn.topAlert();
        if (al == null || a instanceof MainActivity || !Conn.isOtherAlertSession(al) || !asked.add(al.optString("id"))) return;
        String dev = al.optString("device", "").trim(), where = (al.optString("city", "") + " " + al.optString("country", "")).trim();
        if (where.isEmpty() && !al.optString("ip", "").isEmpty()) where = "IP " + al.optString("ip");
        new AlertDialog.Builder(a).setTitle(R.string.ds_login)
            .setMessage(a.getString(R.string.ds_msg) + "\n\n" + (dev.isEmpty() ? "Device" : dev) + (where.isEmpty() ? "" : "\n" + where))
            .setPositiveButton(R.string.ds_ok, (d, w) -> Conn.ackAlert(al.optString("id")))
            .setNegativeButton(R.string.ds_no, (d, w) -> new Thread(() -> {
                boolean ok = Conn.terminateAlertSession(al);
                a.runOnUiThread(() -> Toast.makeText(a, ok ? R.string.login_banner_killed : R.string.nx_net, Toast.LENGTH_SHORT).show());
            }).start())
            .setNeutralButton(R.string.ds_later, null).show();
    }

    /** "Manufacturer Model", without repeating a manufacturer the model already names. */
    public static String devName() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim(), d = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (!m.isEmpty()) m = Character.toUpperCase(m.charAt(0)) + m.substring(1);
        String n = d.toLowerCase().startsWith(m.toLowerCase()) ? d : (m + " " + d).trim();
        return n.isEmpty() ? "Android" : n;
    }
}
