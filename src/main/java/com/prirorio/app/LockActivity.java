/*
 * Builds a PIN keypad in code and unlocks the app when the typed digits pass Lock.check. Each key
 * goes through press, which refuses input while Lock.waitMs is positive, appends or deletes a
 * digit, redraws the dot row with draw, and checks the entry once it reaches Lock.length(). updMsg
 * reposts itself on the main-thread handler every second while a lockout lasts, and onDestroy
 * removes that callback. Lock.showing stays true while this screen exists; the forgot dialog can
 * erase all data and restart at MainActivity.
 */
package com.prirorio.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

// PIN keypad shown while the app is locked.
public class LockActivity extends BaseAct {
    /**
     * Digits typed so far; capped at Lock.MAX and cleared after a wrong attempt.
     */
    final StringBuilder in = new StringBuilder();
    TextView dots, msg;
    /**
     * True while a countdown is shown, so updMsg blanks msg only once when the wait ends and
     * otherwise leaves the wrong-PIN text in place.
     */
    boolean waiting;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending repost.
     */
    final Runnable tick = this::updMsg;

    @Override public boolean needsLock() { return false; }
    @Override public boolean canRecreate() { return false; }

    // back moves the task to the background instead of leaving the lock screen
    @Override public void onBackPressed() { moveTaskToBack(true); }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // keep the PIN screen out of screenshots and the recents preview
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); Lock.showing = true;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(UI.BG); root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = UI.dp(this, 24); root.setPadding(pad, UI.dp(this, 36), pad, pad);

        Icons lock = new Icons(this, Icons.LOCK, UI.ACC);
        root.addView(lock, new LinearLayout.LayoutParams(UI.dp(this, 48), UI.dp(this, 48)));
        TextView t = UI.tv(this, getString(R.string.lock_enter), 22, 0xFFFFFFFF, true); t.setGravity(Gravity.CENTER);
        t.setPadding(0, UI.dp(this, 10), 0, UI.dp(this, 10)); root.addView(t);
        dots = UI.tv(this, "", 34, UI.ACC, true); dots.setGravity(Gravity.CENTER);
        dots.setLetterSpacing(0.3f); root.addView(dots);
        msg = UI.tv(this, "", 15, 0xFFFF6B6B, false); msg.setGravity(Gravity.CENTER);
        msg.setMinHeight(UI.dp(this, 40)); msg.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
        root.addView(msg);

        // The blank bottom-left key gets no background or listener and only keeps 0 centered; the
        // last key deletes.
        String[][] rows = {{"1","2","3"}, {"4","5","6"}, {"7","8","9"}, {"","0","\u232B"}};
        for (String[] row : rows) {
            LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
            for (String k : row) {
                TextView btn = UI.tv(this, k, 28, 0xFFFFFFFF, true); btn.setGravity(Gravity.CENTER);
                if (!k.isEmpty()) {
                    btn.setBackground(UI.rr(this, UI.CARD, 40));
                    btn.setOnClickListener(v -> press(k));
                }
                // Width 0 with weight 1 gives each row three equal-width keys.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UI.dp(this, 68), 1);
                int m = UI.dp(this, 6); lp.setMargins(m, m, m, m);
                r.addView(btn, lp);
            }
            root.addView(r, new LinearLayout.LayoutParams(-1, -2));
        }

        TextView forgot = UI.tv(this, getString(R.string.lock_forgot), 16, 0xFF9A9A9A, false);
        forgot.setGravity(Gravity.CENTER);
        forgot.setPadding(0, UI.dp(this, 18), 0, UI.dp(this, 10));
        forgot.setOnClickListener(v -> forgot());
        root.addView(forgot);

        setContentView(root);
        draw(); updMsg();
    }

    @Override public void onDestroy() {
        super.onDestroy(); handler.removeCallbacks(tick); Lock.showing = false;
    }

    public void draw() {
        // Shows max(Lock.length(), typed) circles, filled for typed digits; with a length of 4 and
        // 2 typed, two filled then two empty.
        int n = Lock.length(); StringBuilder s = new StringBuilder();
        for (int i = 0; i < Math.max(n, in.length()); i++)
            s.append(i < in.length() ? "\u25CF" : "\u25CB");
        dots.setText(s.toString());
    }

    // shows the remaining lockout time, refreshed every second
    public void updMsg() {
        handler.removeCallbacks(tick);
        long w = Lock.waitMs();
        if (w > 0) {
            waiting = true;
            // Rounds up to whole seconds: 1500 ms shows 2, 1000 ms shows 1.
            msg.setText(getString(R.string.lock_wait, (int) ((w + 999) / 1000)));
            // Reposting tick refreshes the countdown each second until waitMs reaches 0, then the
            // else branch clears it.
            handler.postDelayed(tick, 1000);
        } else if (waiting) { waiting = false; msg.setText(""); }
    }

    public void press(String k) {
        // During a lockout a key press only refreshes the countdown.
        if (Lock.waitMs() > 0) { updMsg(); return; }
        if (k.equals("\u232B")) { if (in.length() > 0) in.deleteCharAt(in.length() - 1); draw(); return; }
        if (in.length() >= Lock.MAX) return;
        in.append(k); draw();
        // The check fires as soon as the entry reaches the PIN length, so no confirm key is
        // needed.
        if (in.length() == Lock.length()) {
            // On a match Lock.locked is cleared before finish. On a mismatch the entry is reset
            // and the wrong-PIN text shown, then updMsg replaces it with a countdown if
            // Lock.waitMs is now positive.
            if (Lock.check(in.toString())) { Lock.locked = false; finish(); overridePendingTransition(0, 0); }
            else { in.setLength(0); draw(); msg.setText(R.string.lock_wrong); updMsg(); }
        }
    }

    public void forgot() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.lock_forgot).setMessage(R.string.lock_forgot_warn)
            .setPositiveButton(R.string.lock_erase, (d, w) -> {
                // NEW_TASK with CLEAR_TASK removes this lock screen and every other activity of
                // the task before MainActivity opens.
                Store.reset(); Net.kick(); Lock.showing = false;
                startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            })
            .setNegativeButton(R.string.cancel, null).show();
    }
}
