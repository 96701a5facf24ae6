/*
 * Reads appearance settings stored as ints in Store and returns them clamped to fixed ranges or
 * replaced by defaults. Every getter returns its default when Store.p is null. Colors treat 0 as
 * unset: col returns the fallback for a stored 0, so a fully transparent black can't be saved.
 * wall builds the background view from wallMode: 1 uses the saved image with an optional dim
 * layer, 2 a custom two-color gradient, anything else a flat gradient of UI.BG. setWallPreset and
 * resetAll write these same keys.
 */
package com.prirorio.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

// Global look & feel, stored as ints in Store. The wallpaper image is kept as a file;
// sliders have fixed ranges; colors fall back to defaults while unset (0).
// set() tells a saved value from an inherited one.
public class Look {
    /**
     * Every key resetAll zeroes before it writes the slider defaults back.
     */
    static final String[] KEYS = {"fs2", "b_pad", "b_rad",
        "c_out", "c_in", "c_tout", "c_tin", "c_bg", "c_bar", "c_card",
        "wm", "wc1", "wc2", "wd", "tc", "fs", "btn_sz", "c_btn",
        "bub_sz", "c_bub", "c_online"};

    /**
     * Stored slider values outside these ranges are clamped by the getters, not rejected.
     */
    static final int FS_MIN = 5, FS_MAX = 35, FS_DEF = 10;
    static final int PAD_MIN = 40, PAD_MAX = 220, PAD_DEF = 100; // %
    static final int RAD_MIN = 0, RAD_MAX = 30, RAD_DEF = 14;
    static final int BTN_MIN = 60, BTN_MAX = 140, BTN_DEF = 100; // %
    static final int BUB_MIN = 60, BUB_MAX = 180, BUB_DEF = 100; // %
    static final int ONLINE_DEF = 0xFF2ED573;

    public static int fs() {
        return Store.p == null ? FS_DEF
            : clamp(Store.i("fs2", FS_DEF), FS_MIN, FS_MAX);
    }
    public static int padH(Context c) { // horizontal padding in px, scaled by padPct()
        // Example: padPct 150 with 12 dp at 36 px gives round(54.0) = 54 px.
        return Math.round(dp(c, 12) * padPct() / 100f);
    }
    public static int padPct() {
        return Store.p == null ? PAD_DEF
            : clamp(Store.i("b_pad", PAD_DEF), PAD_MIN, PAD_MAX);
    }
    public static int padV(Context c) { // vertical padding in px, scaled by padPct()
        return Math.round(dp(c, 6) * padPct() / 100f);
    }
    public static int radius() {
        return Store.p == null ? RAD_DEF
            : clamp(Store.i("b_rad", RAD_DEF), RAD_MIN, RAD_MAX);
    }
    // button size %
    public static int btnPct() {
        return Store.p == null ? BTN_DEF
            : clamp(Store.i("btn_sz", BTN_DEF), BTN_MIN, BTN_MAX);
    }
    // bubble size %
    public static int bubPct() {
        return Store.p == null ? BUB_DEF
            : clamp(Store.i("bub_sz", BUB_DEF), BUB_MIN, BUB_MAX);
    }
    public static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    public static int btnColor() { int c = col("c_btn", 0); return c == 0 ? 0xFF333333 : c; }
    public static int bubColor() { int c = col("c_bub", 0); return c == 0 ? 0xFF1E1E1E : c; }
    public static int onlineColor() { return col("c_online", ONLINE_DEF); }
    public static int out() { return col("c_out", UI.ACC); }
    public static int in() { return UI.IN; }
    /**
     * Uses c_tout if set, else the shared tc, else dark text on a light out() and white otherwise;
     * tIn follows the same chain for in().
     */
    public static int tOut() { int a = col("c_tout", col("tc", 0)); return a != 0 ? a : (light(out()) ? 0xFF0A0F0C : 0xFFFFFFFF); }
    public static int tIn() { int a = col("c_tin", col("tc", 0)); return a != 0 ? a : (light(in()) ? 0xFF0A0F0C : 0xFFFFFFFF); }
    // top bar color, and a readable text color on it
    public static int bar() { return col("c_bar", 0xE6000000); }
    /**
     * bar() >>> 24 is the alpha, so dark text needs a light bar that is more than half opaque; the
     * default 0xE6000000 has alpha 230 but is dark, so it gets white.
     */
    public static int barText() { return light(bar()) && (bar() >>> 24) > 128 ? 0xFF0A0F0C : 0xFFFFFFFF; }

    public static int dp(Context c, float d) { return UI.dp(c, d); }

    // ---- wall ----
    static final int[][] WALLS = {
        {0xFF000000, 0xFF000000},
        {0xFF0F1A2B, 0xFF1B3A57},
        {0xFF1B1B2F, 0xFF44318D},
        {0xFF0B2B26, 0xFF1F6F54},
        {0xFF2B1B1B, 0xFF7A2E3A},
        {0xFF2B2415, 0xFF7A5A1E},
        {0xFFEFEAE2, 0xFFEFEAE2},
        {0xFFDDE8F2, 0xFFB8CCE0},
    };

    public static View wall(Context c) {
        int mode = wallMode();
        if (mode == 1) {
            File f = new File(c.getFilesDir(), "wall.jpg");
            // With mode 1 but no image file, control falls through to the flat default gradient,
            // since mode is not 2.
            if (f.exists()) {
                FrameLayout root = new FrameLayout(c);
                ImageView iv = new ImageView(c);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
                root.addView(iv, new FrameLayout.LayoutParams(-1, -1));
                // dimming overlay, 0..85 %
                int dim = clamp(Store.i("wd", 0), 0, 85);
                if (dim > 0) {
                    View ov = new View(c);
                    // Black overlay whose alpha is the percentage scaled to 0..255: dim 40 gives
                    // 102, i.e. 0x66000000.
                    ov.setBackgroundColor((dim * 255 / 100) << 24);
                    root.addView(ov, new FrameLayout.LayoutParams(-1, -1));
                }
                return root;
            }
        }
        View v = new View(c);
        v.setBackground(wallDrawable(mode == 2));
        return v;
    }

    public static GradientDrawable wallDrawable(boolean custom) {
        // Custom c2 falls back to c1, so setting only wc1 gives a flat color.
        int c1 = custom ? col("wc1", UI.BG) : UI.BG;
        int c2 = custom ? col("wc2", c1) : UI.BG;
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
    }

    public static void setWallPreset(int i) {
        // i must be a valid WALLS index (0..7), or this throws ArrayIndexOutOfBoundsException.
        int[] w = WALLS[i];
        Store.pi("wm", 2);
        Store.pi("wc1", w[0]);
        Store.pi("wc2", w[1]);
    }

    // reset every look setting to its default and delete the wallpaper image
    public static void resetAll(Context c) {
        // Zeroing makes every color fall back to its default; writing wm 0 afterwards stops
        // wallMode from checking for an image file.
        for (String k : KEYS) Store.pi(k, 0);
        Store.pi("fs2", FS_DEF);
        Store.pi("b_pad", PAD_DEF);
        Store.pi("b_rad", RAD_DEF);
        Store.pi("btn_sz", BTN_DEF);
        Store.pi("bub_sz", BUB_DEF);
        Store.pi("wm", 0);
        new File(c.getFilesDir(), "wall.jpg").delete();
        UI.applyTheme();
    }
    /**
     * True only for a nonzero stored value, so callers can tell a saved color from the fallback
     * col would return.
     */
    public static boolean set(String k) { return Store.p != null && Store.i(k, 0) != 0; }
    public static int col(String k, int def) { if (Store.p == null) return def; int v = Store.i(k, 0); return v != 0 ? v : def; }
    public static int grayOn(int bg) { return light(bg) ? 0xFF55595E : 0xFF9A9A9A; }
    public static boolean light(int c) { return UI.lum(c) > 0.55; }
    /**
     * A missing wm (-1), or a null Store.p, means no choice was saved: mode becomes 1 if wall.jpg
     * exists in Store.ctx's files dir, else 0.
     */
    public static int wallMode() { int m = Store.p == null ? -1 : Store.i("wm", -1); return m == -1 ? (new File(Store.ctx.getFilesDir(), "wall.jpg").exists() ? 1 : 0) : m; }
}
