/*
 * Gives every screen the chosen or auto-detected app language before its context is built, and
 * applies the current UI style at creation. It counts started activities so others can tell
 * whether the app is in the foreground. On resume it opens the lock screen when needed, or
 * registers itself as the top activity with DevSec. It recreates itself if UI.rev changed since
 * creation. Subclasses change this behavior through isSecure, canRecreate and needsLock.
 */
package com.prirorio.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BaseAct extends AppCompatActivity {
    /**
     * Holds the UI.rev seen in onCreate, which onResume compares against.
     */
    int revision;
    static final String[] LANGS = {"uk","en","es","fr","zh","ar","ru","de","it","pl","pt","tr","nl","cs","ro","bg","el","hu","sv","he","hi","ja","ko","vi","id","kk"};
    /**
     * Gives "" (keep the system locale) when the system language is in LANGS. Otherwise it maps
     * the country to a language, taking the SIM country, then the network country, then the
     * locale's country. For example, language "be" with SIM "by" becomes "BY", which gives "ru".
     */
    public static String autoLang(Context base) {
        try {
            Locale L = base.getResources().getConfiguration().getLocales().get(0);
            String lang = L.getLanguage();
            for (String s : LANGS) if (s.equals(lang)) return "";
            String cc = "";
            try {
                TelephonyManager tm = (TelephonyManager) base.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) { cc = tm.getSimCountryIso(); if (cc == null || cc.isEmpty()) cc = tm.getNetworkCountryIso(); }
            } catch (Exception ignored) {}
            if (cc == null || cc.isEmpty()) cc = L.getCountry();
            return langOfCountry(cc == null ? "" : cc.toUpperCase(Locale.ROOT));
        } catch (Exception e) { return ""; }
    }
    /**
     * Expects an upper-case country code. Unknown codes, including "", give "en".
     */
    public static String langOfCountry(String c) {
        switch (c) {
            case "UA": return "uk";
            case "PL": return "pl";
            case "DE": case "AT": case "CH": case "LI": return "de";
            case "FR": case "BE": case "LU": case "MC": return "fr";
            case "ES": case "MX": case "AR": case "CO": case "CL": case "PE": case "VE": case "EC":
            case "BO": case "UY": case "PY": case "CR": case "GT": case "HN": case "SV": case "NI":
            case "PA": case "DO": case "CU": case "PR": case "GQ": return "es";
            case "IT": case "SM": case "VA": return "it";
            case "RU": case "BY": case "KZ": case "KG": case "TJ": case "TM": case "UZ": case "AM": case "AZ": case "MD": return "ru";
            case "CN": case "TW": case "HK": case "MO": return "zh";
            case "SA": case "AE": case "EG": case "QA": case "KW": case "OM": case "BH": case "JO":
            case "LB": case "SY": case "IQ": case "YE": case "MA": case "DZ": case "TN": case "LY": case "SD": return "ar";
            case "SE": return "sv";
            default: return "en";
        }
    }
    public static Context loc(Context base) {
        String lang = base.getSharedPreferences("mnm", Context.MODE_PRIVATE).getString("lang", "");
        // A saved "lang" in the "mnm" preferences wins over detection.
        if (lang.isEmpty()) { lang = autoLang(base); if (lang.isEmpty()) return base; }
        Locale loc = new Locale(lang);
        // This also changes the process-wide default, which affects formatting everywhere.
        Locale.setDefault(loc);
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        // Setting the layout direction makes "ar" and "he" lay out right to left.
        cfg.setLocale(loc); cfg.setLayoutDirection(loc);
        return base.createConfigurationContext(cfg);
    }
    @Override public void attachBaseContext(Context base) {
        // Runs before onCreate, so resources load in the chosen language.
        super.attachBaseContext(loc(base));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            // Replaces the override with the base context's localized configuration so the chosen
            // locale is not lost, then restores the incoming uiMode.
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    public boolean isSecure() { return false; }
    public boolean canRecreate() { return true; }
    public boolean needsLock() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Store.init(this);
        revision = UI.rev;
        // The style is applied before super.onCreate, so views that AppCompat inflates use it.
        getTheme().applyStyle(UI.styleRes(), true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Goes up in onStart and down in onStop, so fg is true while any activity is visible.
     */
    static int started;
    public static boolean fg() { return started > 0; }

    @Override public void onPause() {
        super.onPause();
        // Clears the registration only if this activity owns it, so pausing an older activity
        // cannot unregister a newer one.
        if (DevSec.top.get() == this) DevSec.top = new WeakReference<>(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsLock()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The early return skips DevSec registration and recreation while the lock screen is
        // showing.
        if (needsLock() && Lock.needed()) {
            startActivity(new Intent(this, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            return;
        }
        if (needsLock()) {
            DevSec.top = new WeakReference<>(this);
            DevSec.promptNewSignIn(this);
        }
        // Rebuilds with the new style if UI.rev changed while this activity was hidden.
        if (revision != UI.rev && canRecreate()) recreate();
    }

    @Override public void onStart() { super.onStart(); started++; Lock.onStart(); }
    /**
     * The clamp keeps the count from going negative.
     */
    @Override public void onStop() { super.onStop(); started = Math.max(0, started - 1); Lock.onStop(); }
}
