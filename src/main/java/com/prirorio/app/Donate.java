/*
 * Builds a donation dialog with four preset sums and a typed sum, and turns the chosen whole
 * number into a payment page address that DonateActivity is started with. show assembles the views
 * and creates the dialog last, storing it in a one-slot array so that click handlers created
 * earlier can dismiss it before calling open. open puts the amount into the URL template and
 * starts the activity in a new task, showing a toast if starting fails.
 */
package com.prirorio.app;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** Voluntary thank-you donation through an external Monobank jar page.
 *  {@link #URL} is a FULL payment URL with a quoted amount {@code "{amount}"}
 *  (hryvnia). The button opens it in {@link DonateActivity}. */
final class Donate {
    private Donate() {}

    // Monobank jar payment page; {amount} is replaced with the chosen sum.
    private static final String URL = "https://send.monobank.ua/jar/YOUR_JAR_ID?a={amount}";

    public static boolean available() { return true; }

    /** Open the payment page for {@code hrv}; a non-positive amount leaves the amount empty. */
    public static void open(Context ctx, int hrv) {
        // Example: hrv 200 puts "200" in place of the placeholder, while 0 or a negative value
        // replaces it with nothing, which leaves the query parameter empty.
        String url = URL.replace("{amount}", hrv > 0 ? String.valueOf(hrv) : "");
        try {
            // NEW_TASK lets this start from a Context that is not an activity, which Android
            // otherwise rejects; any exception is shown as the network-error toast instead of
            // crashing.
            ctx.startActivity(new android.content.Intent(ctx, DonateActivity.class).putExtra("u", url).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) { android.widget.Toast.makeText(ctx, R.string.nx_net, android.widget.Toast.LENGTH_LONG).show(); }
    }

    /** Themed donate sheet: preset amounts + custom amount. */
    public static void show(Context ctx) {
        android.widget.LinearLayout root = new android.widget.LinearLayout(ctx);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int p = UI.dp(ctx, 20);
        root.setPadding(p, p, p, UI.dp(ctx, 8));

        // A one-element array lets the lambdas below capture a final reference and still see the
        // dialog assigned at the end of show; the null checks cover a click before that
        // assignment.
        final android.app.AlertDialog[] dlg = new android.app.AlertDialog[1];

        TextView info = UI.tv(ctx, ctx.getString(R.string.donate_info), 15, 0xFF9A9A9A, false);
        root.addView(info);

        // Preset amounts grid (2×2)
        final int[] presets = {100, 200, 300, 500};
        // r takes the values 0 and 2, and each row holds presets r and r+1, which gives rows of
        // 100/200 and 300/500.
        for (int r = 0; r < 4; r += 2) {
            android.widget.LinearLayout row = new android.widget.LinearLayout(ctx);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            for (int i = r; i < r + 2; i++) {
                final int amt = presets[i];
                View b = UI.btn(ctx, amt + " ₴", false);
                // Width 0 with weight 1 splits the row evenly between its two buttons.
                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(0, UI.dp(ctx, 52), 1);
                lp.setMargins(UI.dp(ctx, 4), UI.dp(ctx, 8), UI.dp(ctx, 4), 0);
                b.setOnClickListener(v -> { if (dlg[0] != null) dlg[0].dismiss(); open(ctx, amt); });
                row.addView(b, lp);
            }
            root.addView(row);
        }

        // Custom amount
        IncogEdit et = new IncogEdit(ctx);
        et.setHint(ctx.getString(R.string.donate_other) + " (₴)");
        et.setSingleLine(true); et.setTextSize(18); et.setTextColor(0xFFFFFFFF); et.setHintTextColor(0xFF9A9A9A);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setGravity(android.view.Gravity.CENTER);
        et.setBackground(UI.rr(ctx, 0xFF111111, 28));
        et.setPadding(UI.dp(ctx, 20), UI.dp(ctx, 14), UI.dp(ctx, 20), UI.dp(ctx, 14));
        android.widget.LinearLayout.LayoutParams ep = new android.widget.LinearLayout.LayoutParams(-1, -2);
        ep.setMargins(UI.dp(ctx, 4), UI.dp(ctx, 12), UI.dp(ctx, 4), 0);
        root.addView(et, ep);

        View go = UI.btn(ctx, ctx.getString(R.string.donate_go), true);
        android.widget.LinearLayout.LayoutParams gp = new android.widget.LinearLayout.LayoutParams(-1, UI.dp(ctx, 56));
        gp.setMargins(UI.dp(ctx, 4), UI.dp(ctx, 12), UI.dp(ctx, 4), 0);
        root.addView(go, gp);
        go.setOnClickListener(v -> {
            int amt = 0;
            // Empty text or a value too large for int throws and leaves amt at 0, which the next
            // check rejects; "0" is also rejected, while "150" passes.
            try { amt = Integer.parseInt(et.getText().toString().trim()); } catch (Exception ignored) {}
            // The toast reuses the custom-amount hint string as a prompt, and the dialog stays
            // open.
            if (amt < 1) { android.widget.Toast.makeText(ctx, R.string.donate_other, android.widget.Toast.LENGTH_SHORT).show(); return; }
            if (dlg[0] != null) dlg[0].dismiss();
            open(ctx, amt);
        });

        dlg[0] = new android.app.AlertDialog.Builder(ctx).setTitle(R.string.donate).setView(root).show();
    }
}
