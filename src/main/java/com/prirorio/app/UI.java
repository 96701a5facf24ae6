/*
 * Builds the app's shared Android views and drawables (buttons, cards, text, avatars, badges,
 * message bubbles) and holds the live theme colors they read. applyTheme() refreshes the static
 * accent and canvas colors and bumps rev when any of them change, so builders called afterwards
 * use the new values while views already built keep the colors they were given. Avatar builders
 * fall through in a fixed order (own photo, cached peer photo, group image, colored initial) and
 * share the oval outline clip and the AVATAR_CACHE of bitmaps. openAvatar shows a full-screen photo whose
 * zoom and pan live in one Matrix that every gesture edits and a clamp step then corrects.
 * prepPhoto and squareFrom turn a picked image into a smaller bitmap.
 */
package com.prirorio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reusable view builders shared across screens (all driven by Look tokens). */
public class UI {
    static int rev; // bumps when accent/theme changes so screens know to restyle
    /**
     * These three are read by card() and by applyTheme(), which mixes the accent toward BG, so
     * they must be refreshed before builders run.
     */
    static int BG = 0xFF000000, CARD = 0xFF1C1C1C, IN = 0xFF1E1E1E; // refreshed in applyTheme()
    static final int DBG = 0xFF000000;
    // built-in accent presets; PRESETS[0] is used when no custom accent is chosen
    static final int[] PRESETS = {
            0xFF3DF0A6, 0xFF3BBDFA, 0xFFB388FF, 0xFFFF6FA5,
            0xFFFF5C5C, 0xFFFF9F43, 0xFFFFD93D, 0xFF2DD4BF
    };
    /**
     * Indexed in step with PRESETS: styleRes() returns STYLES[i] for the preset at index i, so
     * both arrays must keep the same length and order.
     */
    static final int[] STYLES = {
            R.style.Acc0, R.style.Acc1, R.style.Acc2, R.style.Acc3,
            R.style.Acc4, R.style.Acc5, R.style.Acc6, R.style.Acc7
    };
    // gradient pairs for initial-letter avatars, picked by name hash
    static final int[][] AVATAR_GRADIENTS = {{0xFFFF885E, 0xFFFF516A}, {0xFFFFCD6A, 0xFFFFA85C}, {0xFF82B1FF, 0xFF665FFF},
            {0xFFA0DE7E, 0xFF54CB68}, {0xFF53EDD6, 0xFF28C9B7}, {0xFF72D5FD, 0xFF2A9EF1}, {0xFFE0A2F3, 0xFFD669ED}};
    /** closest built-in preset to the current accent (to pick a theme style). */
    public static int styleRes() {
        // Finds the preset nearest to ACC by squared RGB distance, with no square root since only
        // the ordering matters. An accent equal to a preset gives distance 0 and picks that
        // preset's style.
        int best = 0; long bd = Long.MAX_VALUE;
        for (int i = 0; i < PRESETS.length; i++) {
            int p = PRESETS[i];
            long d = (long) Math.pow(Color.red(p) - Color.red(ACC), 2)
                    + (long) Math.pow(Color.green(p) - Color.green(ACC), 2)
                    + (long) Math.pow(Color.blue(p) - Color.blue(ACC), 2);
            // The strict less-than keeps the earlier index on a tie, so equal distances favour the
            // lower preset.
            if (d < bd) { bd = d; best = i; }
        }
        return STYLES[best];
    }

    /**
     * Recomputes the accent, its darker partner, the text color used on accent fills and the
     * canvas tones. rev changes only when one of them actually changes, so screens can compare a
     * saved rev to decide whether to restyle.
     */
    public static void applyTheme() {
        int old = ACC;
        // When Store.p is null the first preset is used in place of the value from Store.i.
        int a = Store.p == null ? PRESETS[0] : Store.i("acc", PRESETS[0]);
        // Example: navy 0xFF000080 has lum 0.057, so it is mixed 45% toward white: red and green
        // 0*0.55+255*0.45 = 114, blue 128*0.55+114.75 = 185, giving 0xFF7272B9.
        if (lum(a) < 0.30) a = mix(a, 0xFFFFFFFF, 0.45f); // keep dark accents readable as UI color
        // Forces full alpha so a stored color with a lower alpha byte never makes UI elements
        // translucent.
        ACC = a | 0xFF000000;
        // Picks the text color drawn on solid accent fills; the default accent 0xFF3DF0A6 has lum
        // about 0.70, so it gets the near-black text.
        DARKTXT = (lum(ACC) > 0.5) ? 0xFF0A0F0C : 0xFFFFFFFF;
        // recompute live canvas tones from the attached theme so every screen restyles
        int oBG = BG, oCARD = CARD, oIN = IN;
        BG = Look.col("c_bg", 0xFF000000);
        CARD = Look.col("c_card", 0xFF1C1C1C);
        IN = Look.col("c_in", 0xFF1E1E1E);
        ACCD = mix(ACC, BG, 0.55f);
        // The old values were captured before the reassignments above, so this comparison sees
        // both the accent and the three canvas tones.
        if (old != ACC || oBG != BG || oCARD != CARD || oIN != IN) rev++;
    }
    /**
     * Startup values; applyTheme() overwrites ACC, ACCD and DARKTXT.
     */
    static int ACC = 0xFF3DF0A6;
    static int ACCD = 0xFF1B6B47;
    static int DARKTXT = 0xFF0A0F0C;
    static final int WHITE = 0xFFFFFFFF, DCARD = 0xFF1C1C1C, DIN = 0xFF1E1E1E;
    static final int GRAY = 0xFF9A9A9A;

    /** Type style 0..7 for screen titles (header/dialog). */
    static final int TITLE_STYLES = 8;

    public static void titleStyle(TextView v, int style) {
        // Caps and letter spacing are reset first because only cases 1 and 7 set them; without the
        // reset, moving a view from Caps to Light would keep the capitals.
        v.setAllCaps(false); v.setLetterSpacing(0f);
        switch (style) {
            case 1: v.setTypeface(Typeface.DEFAULT_BOLD); v.setAllCaps(true); v.setLetterSpacing(0.08f); break;          // Caps
            case 2: v.setTypeface(Typeface.create("sans-serif-light", 0)); break;                                          // Light
            case 3: v.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC)); break;                             // Bold italic
            case 4: v.setTypeface(Typeface.create("serif", Typeface.BOLD)); break;                                         // Serif
            case 5: v.setTypeface(Typeface.create("monospace", Typeface.BOLD)); break;                                     // Mono
            case 6: v.setTypeface(Typeface.create("cursive", Typeface.BOLD)); break;                                       // Script
            case 7: v.setTypeface(Typeface.create("sans-serif-black", 0)); v.setAllCaps(true); v.setLetterSpacing(0.04f); break; // Heavy
            default: v.setTypeface(Typeface.DEFAULT_BOLD); break;                                                          // Bold (default)
        }
    }
    /**
     * A null Store.p falls back to style 0, the default bold case.
     */
    public static void titleStyle(TextView v) { titleStyle(v, Store.p == null ? 0 : Store.i("tstyle", 0)); }

    /** Bubble fill for a message. */
    public static GradientDrawable bubble(Context c, int color, int radius, boolean out, boolean tail) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // The tail corner uses at most 4dp, and never more than the main radius, so a radius under
        // 4dp keeps all four corners equal.
        float r = dp(c, radius), tr = tail ? Math.min(r, dp(c, 4)) : r;
        // GradientDrawable takes x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left; outgoing bubbles shrink the third pair and incoming ones the fourth.
        g.setCornerRadii(out
                ? new float[]{r, r, r, r, tr, tr, r, r}      // sharp bottom-right (outgoing)
                : new float[]{r, r, r, r, r, r, tr, tr});    // sharp bottom-left (incoming)
        return g;
    }

    public static int dp(Context c, float v) {
        // Rounds dp to the nearest whole pixel: 14dp at density 2.75 gives 38.5, which rounds to
        // 39.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Press feedback (shrink on touch, overshoot back on release). */
    public static void press(View v) { v.setOnTouchListener((a, e) -> animatePress(a, e)); }

    // ===== helpers =====
    private static boolean animatePress(View v, MotionEvent e) {
        int act = e.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN)
            v.animate().scaleX(0.90f).scaleY(0.90f).setDuration(90)
                    .setInterpolator(new DecelerateInterpolator()).start();
        else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL)
            v.animate().scaleX(1f).scaleY(1f).setDuration(260)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
        // Returning false leaves the event unconsumed, so click listeners on the same view still
        // fire after the scale animation starts.
        return false;
    }
    /**
     * Fits the whole bitmap inside the view and centers it, saving the fit scale in baseScale[0]
     * as the lower zoom limit that openAvatar's clamp enforces.
     */
    private static void centerImage(ImageView iv, Bitmap bm, float[] baseScale, Matrix m) {
        float vw = iv.getWidth(), vh = iv.getHeight();
        // Before layout the view has no size, so nothing is computed; openAvatar posts this call
        // to run after layout.
        if (vw <= 0 || vh <= 0) return;
        // Example: a 1080x1920 view and a 540x540 bitmap give s = min(2.0, 3.56) = 2, and the
        // translation below is (0, 420).
        float s = Math.min(vw / bm.getWidth(), vh / bm.getHeight()); baseScale[0] = s;
        m.setScale(s, s); m.postTranslate((vw - bm.getWidth() * s) / 2f, (vh - bm.getHeight() * s) / 2f);
        iv.setImageMatrix(m);
    }

    /** Packaged logo as a circular view. */
    public static View logoView(Context c) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(R.drawable.logo);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP); // fill canvas edge-to-edge (no ring)
        // The outline is rebuilt from the current size, so the oval follows any later resize;
        // clipToOutline then limits drawing to it.
        iv.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setOval(0, 0, v.getWidth(), v.getHeight()); }
        });
        iv.setClipToOutline(true);
        return iv;
    }

    /** Circular avatar: the user's photo if set, else a colored initial. */
    public static View avatar(Context c, String name, int dp, boolean mePhoto, boolean saved) {
        File f = new File(c.getFilesDir(), "avatar.png");
        if (mePhoto && f.exists()) {
            ImageView iv = new ImageView(c);
            // Decodes at full resolution on every call, unlike chatAvatar, which goes through the
            // AVATAR_CACHE.
            iv.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setOval(0, 0, v.getWidth(), v.getHeight()); }
            });
            iv.setClipToOutline(true);
            return iv;
        }
        if (mePhoto && !saved) { // no photo of my own → logo
            return logoView(c);
        }
        if (saved) { // Saved Messages chat → icon on a colored circle
            FrameLayout ring = new FrameLayout(c);
            GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL);
            bg.setColor(0xFF2AABEE);
            ring.setBackground(bg);
            // Padding is 24% of the avatar on each side: 48dp at density 2 is 96px, giving a 23px
            // inset and leaving the icon about half the width.
            int pad = Math.round(dp(c, dp) * 0.24f); // ~52% icon, visible breathing room
            ring.addView(new Icons(c, Icons.BOOKMARK, 0xFFFFFFFF), new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            ring.setPadding(pad, pad, pad, pad);
            return ring;
        }
        TextView t = new TextView(c);
        t.setGravity(Gravity.CENTER); t.setTextColor(0xFFFFFFFF);
        // Text size scales with the avatar: a 48dp avatar gets 20sp text.
        t.setTextSize(dp / 2.4f); t.setTypeface(Typeface.DEFAULT_BOLD);
        // offsetByCodePoints takes the whole first code point, so a name starting with a surrogate
        // pair keeps both halves.
        t.setText(name == null || name.isEmpty() ? "?"
                : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase());
        // The same name always hashes to the same gradient pair; a null name uses pair 0.
        int[] g = AVATAR_GRADIENTS[Math.abs(name == null ? 0 : name.hashCode()) % AVATAR_GRADIENTS.length];
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{g[0], g[1]});
        bg.setShape(GradientDrawable.OVAL); t.setBackground(bg);
        return t;
    }

    /** Avatar for a chat row: secret chats resolve to the peer, else photo or initial.
     *  A group with no own photo falls back to the default chat image. */
    public static View chatAvatar(Context c, String chatId, String displayName, int dp) {
        // A secret chat is swapped for its peer id and name before any lookup, so it shows the
        // same avatar as the regular chat; an empty peer keeps the original id.
        if (Store.isSecret(chatId)) { // secret chat → same face as the regular chat
            String peer = Store.secretPeer(chatId);
            if (!peer.isEmpty()) { displayName = Store.display(c, peer); chatId = peer; }
        }
        if (chatId.equals("official")) return logoView(c); // official → logo
        if (chatId.equals("saved"))
            return avatar(c, "", dp, false, true);
        File f = Store.avatarFile(chatId);
        if (f.exists()) {
            // The key includes the file's modification time, so a replaced photo gets a new key
            // and is decoded fresh instead of reusing the old bitmap.
            String k = f.getPath() + f.lastModified();
            Bitmap bm = AVATAR_CACHE.get(k);
            // Only successful decodes are cached; an unreadable file is retried on every call and
            // then falls through to the group or initial branches.
            if (bm == null) { bm = BitmapFactory.decodeFile(f.getPath()); if (bm != null) AVATAR_CACHE.put(k, bm); }
            if (bm != null) {
                ImageView iv = new ImageView(c);
                iv.setImageBitmap(bm);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View v, Outline o) {
                        o.setOval(0, 0, v.getWidth(), v.getHeight()); }
                });
                iv.setClipToOutline(true);
                return iv;
            }
        }
        // A group without its own photo never gets a letter avatar; only non-group chats reach the
        // initial below.
        if (Store.group(chatId) != null) return defaultChatView(c); // group chat → default image
        return avatar(c, displayName, dp, false, false);
    }

    /** Avatar with an online dot at bottom-right. */
    public static View chatAvatarOnline(Context c, String chatId, String displayName, int dpSize, boolean online) {
        View av = chatAvatar(c, chatId, displayName, dpSize);
        // Offline avatars come back unwrapped, so callers cannot rely on getting an
        // OnlineAvatarWrap.
        if (!online) return av;
        OnlineAvatarWrap w = new OnlineAvatarWrap(c, dpSize);
        w.addView(av, new FrameLayout.LayoutParams(-1, -1));
        return w;
    }

    /** Avatar wrapper: PorterDuff CLEAR punches a transparent margin at the corner so the online dot
     *  floats on a gap, never on the photo. */
    public static class OnlineAvatarWrap extends FrameLayout {
        final Paint cutP = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dotP = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float rPx, cutPx;

        public OnlineAvatarWrap(Context c, int avatarDp) {
            // FrameLayout skips drawing by default; clearing this flag keeps the draw pass running
            // for this view.
            super(c); setWillNotDraw(false);
            final float d = c.getResources().getDisplayMetrics().density;
            // The dot radius is 13.5% of the avatar, clamped to 4.5..7.5dp: a 52dp avatar at
            // density 2 gives 14.04px, inside the 9..15px range.
            rPx = Math.max(4.5f * d, Math.min(7.5f * d, avatarDp * d * .135f));
            // The cleared circle is 2.2dp wider than the dot, and that margin is the gap drawn
            // around it.
            cutPx = rPx + 2.2f * d;
            cutP.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            dotP.setStyle(Paint.Style.FILL);
            dotP.setColor(0xFF000000 | Look.onlineColor());
        }

        @Override public void dispatchDraw(Canvas cv) {
            final int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) { super.dispatchDraw(cv); return; }
            // saveLayer is needed so CLEAR erases only the avatar pixels in this layer; without it
            // the clear would punch through to whatever is drawn behind the view.
            int sc = cv.saveLayer(0, 0, w, h, null);
            super.dispatchDraw(cv);
            final float d = getResources().getDisplayMetrics().density;
            // The center sits one radius plus 1.2dp in from the right and bottom edges, so the dot
            // stays inside the view bounds.
            final float bx = w - rPx - 1.2f * d;
            final float by = h - rPx - 1.2f * d;
            cv.drawCircle(bx, by, cutPx, cutP);
            // The color is read again on each draw, so a theme change reaches a dot that is
            // already on screen.
            dotP.setColor(0xFF000000 | Look.onlineColor());
            cv.drawCircle(bx, by, rPx, dotP);
            cv.restoreToCount(sc);
        }
    }

    /**
     * Shared by every chatAvatar call; without a sizeOf override each bitmap counts as one, so up
     * to 30 decoded avatars stay in memory no matter their size.
     */
    static final LruCache<String, Bitmap> AVATAR_CACHE = new LruCache<>(30);

    /** Display the peer's profile photo full-screen. Pinch/double-tap to zoom, drag to pan, tap to close. */
    public static void openAvatar(Activity c, String chatId, String name) {
        if (c == null || chatId == null) return;
        // Resolves a secret chat to its peer first, so the checks and file lookup below use the
        // peer's id.
        if (Store.isSecret(chatId)) chatId = Store.secretPeer(chatId);
        if (chatId.isEmpty() || chatId.equals("saved") || chatId.equals("official")) {
            Toast.makeText(c, R.string.no_photo, Toast.LENGTH_SHORT).show();
            return;
        }
        // Your own id reads avatar.png from app files, the same file avatar() uses; other ids use
        // the per-chat avatar file.
        File f = chatId.equals(Store.id()) ? new File(c.getFilesDir(), "avatar.png") : Store.avatarFile(chatId);
        Bitmap bm = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
        if (bm == null) {
            Toast.makeText(c, R.string.no_photo, Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog d = new Dialog(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(c);
        root.setBackgroundColor(DBG);
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setImageBitmap(bm);
        root.addView(iv, new FrameLayout.LayoutParams(-1, -1));

        // zoom/pan state via matrix (scale + translate)
        final Matrix m = new Matrix();
        // A one-element array, so centerImage and the clamp lambda can update and read the fit
        // scale that a final local could not reassign.
        final float[] baseScale = {1f};
        // Without a given name, your own id shows Store.name() and any other id shows its display
        // name.
        if (name == null || name.isEmpty())
            name = chatId.equals(Store.id()) ? Store.name() : Store.display(c, chatId);
        TextView nm = tv(c, name, 16, WHITE, true);
        nm.setGravity(Gravity.CENTER);
        nm.setBackgroundColor(0x66000000);
        nm.setPadding(dp(c, 18), dp(c, 12), dp(c, 18), dp(c, 12));
        root.addView(nm, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        TextView back = tv(c, "✕", 24, WHITE, true);
        back.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        back.setOnClickListener(v -> d.dismiss());
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        backLp.topMargin = dp(c, 22);
        backLp.rightMargin = dp(c, 10);
        root.addView(back, backLp);

        // Runs after every gesture edit to the matrix: first limits the scale to between the fit
        // scale and five times it, scaling around the view center, then limits the translation.
        final Runnable fix = () -> {
            float[] v = new float[9]; m.getValues(v);
            float s = v[Matrix.MSCALE_X];
            float ns = Math.max(baseScale[0], Math.min(baseScale[0] * 5f, s));
            if (Math.abs(ns - s) > 1e-4f) { float sf = ns / s; m.postScale(sf, sf, iv.getWidth() / 2f, iv.getHeight() / 2f); }
            // clamp translation so the image can't be dragged away from screen
            RectF r = new RectF(0, 0, bm.getWidth(), bm.getHeight()); m.mapRect(r);
            float vw = iv.getWidth(), vh = iv.getHeight(), dx = 0, dy = 0;
            // An image narrower than the view is centered on that axis; a wider one is pushed back
            // so no gap opens at the left or right edge. The vertical rule on the next line works
            // the same way.
            if (r.width() <= vw) dx = vw / 2 - r.left - r.width() / 2; else if (r.left > 0) dx = -r.left; else if (r.right < vw) dx = vw - r.right;
            if (r.height() <= vh) dy = vh / 2 - r.top - r.height() / 2; else if (r.top > 0) dy = -r.top; else if (r.bottom < vh) dy = vh - r.bottom;
            m.postTranslate(dx, dy); iv.setImageMatrix(m);
        };
        // Posted so centerImage runs after layout, when the view has a real width and height.
        iv.post(() -> centerImage(iv, bm, baseScale, m));
        ScaleGestureDetector sd = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector det) {
                // The pinch factor is applied around the fingers' focus point, and the clamp then
                // undoes any zoom past the limits.
                m.postScale(det.getScaleFactor(), det.getScaleFactor(), det.getFocusX(), det.getFocusY()); fix.run(); return true; }
        });
        GestureDetector gd = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is needed for GestureDetector to deliver the scroll,
            // double-tap and single-tap callbacks that follow.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances are last-minus-current, so they are negated to make the image
                // follow the finger.
                m.postTranslate(-dx, -dy); fix.run(); return true; }
            @Override public boolean onDoubleTap(MotionEvent e) {
                float[] v = new float[9]; m.getValues(v);
                // Below 1.2 times the fit scale, the image grows 2.5 times around the tap point;
                // otherwise the factor is 1 and only the clamp in fix runs.
                float s = v[Matrix.MSCALE_X] > baseScale[0] * 1.2f ? 1f : 2.5f;
                m.postScale(s, s, e.getX(), e.getY()); fix.run(); return true; }
            // Uses the confirmed single tap, so the first tap of a double tap does not close the
            // dialog.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) { d.dismiss(); return true; }
        });
        // Both detectors see every event, and returning true keeps the gesture stream coming to
        // this view.
        iv.setOnTouchListener((v, e) -> { sd.onTouchEvent(e); gd.onTouchEvent(e); return true; });
        d.setContentView(root);
        d.show();
    }

    /** Downscale the given photo into a JPEG in cache and return its path (or null). */
    public static String prepPhoto(Context c, Uri uri, String name, int maxPx) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, o); }
            // Finds the smallest power-of-two sample size that brings the longer side within
            // maxPx: a 4000px side with maxPx 1280 goes 1, 2, 4, since 4000/4 = 1000.
            int s = 1; while (Math.max(o.outWidth, o.outHeight) / s > maxPx) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
            // The stream is opened again because the bounds pass above already read the first one.
            Bitmap b; try (InputStream in = c.getContentResolver().openInputStream(uri)) { b = BitmapFactory.decodeStream(in, null, o2); }
            if (b == null) return null;
            int ori = ExifInterface.ORIENTATION_NORMAL;
            try (InputStream in = c.getContentResolver().openInputStream(uri)) { // honor EXIF orientation (camera JPEGs)
                ExifInterface ex = new ExifInterface(in);
                ori = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {}
            Matrix mx = new Matrix();
            if (ori == ExifInterface.ORIENTATION_ROTATE_90) mx.postRotate(90);
            else if (ori == ExifInterface.ORIENTATION_ROTATE_180) mx.postRotate(180);
            else if (ori == ExifInterface.ORIENTATION_ROTATE_270) mx.postRotate(270);
            // Bakes the rotation into the pixels, so the saved JPEG looks right even in viewers
            // that ignore EXIF tags.
            if (!mx.isIdentity()) b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mx, true);
            File out = new File(c.getCacheDir(), name);
            FileOutputStream fos = new FileOutputStream(out);
            // Saved at quality 88 under the given name in the cache directory, replacing any
            // earlier file of that name; any exception here or above returns null.
            b.compress(Bitmap.CompressFormat.JPEG, 88, fos); fos.close();
            return out.getPath();
        } catch (Exception e) { return null; }
    }

    /** Outlined / accent button. */
    public static Button btn(Context c, String t, boolean solid) {
        Button b = new Button(c);
        // The text goes through Icons.rich, as in tv(), rather than being set as a plain string.
        b.setText(Icons.rich(c, t)); b.setAllCaps(false); b.setTextSize(17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(solid ? DARKTXT : ACC);
        int h = dp(c, 56), rad = dp(c, 30);
        // Gradient button + extra-rounded corners (radius 30) + button ripple.
        GradientDrawable bg;
        if (solid) {
            // The solid fill runs from the accent lightened 18% at the top-left to the plain
            // accent at the bottom-right.
            bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{mix(ACC, 0xFFFFFFFF, 0.18f), ACC});
            bg.setCornerRadius(rad);
        } else {
            // The outlined variant is a transparent fill with a 2dp accent stroke, using the same
            // 30dp radius as the ripple mask.
            bg = ring(c, ACC, 30, 2);
        }
        b.setBackground(ripple(c, bg, 30));
        // Clearing the state-list animator drops the platform's press elevation change; press()
        // then adds the scale feedback.
        b.setStateListAnimator(null); press(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, h);
        lp.topMargin = dp(c, 10); b.setLayoutParams(lp);
        return b;
    }

    /** Dark rounded settings card. */
    public static LinearLayout card(Context c) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        // The hairline stroke below sits on top of the CARD fill, so changing CARD through
        // applyTheme() leaves the outline unchanged.
        GradientDrawable g = rr(c, CARD, 28);
        g.setStroke(dp(c, 1), 0x14FFFFFF);                  // hairline outline
        card.setBackground(g);
        card.setPadding(dp(c, 18), dp(c, 8), dp(c, 18), dp(c, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(c, 14);
        card.setLayoutParams(lp);
        return card;
    }

    /** Ripple over the given surface with a white press-state ripple mask. */
    public static Drawable ripple(Context c, Drawable bg, int radiusDp) {
        // The white mask shares the background's corner radius, so the ripple stays inside the
        // rounded shape rather than spreading to a rectangle.
        return new RippleDrawable(
                ColorStateList.valueOf(0x30FFFFFF), bg, rr(c, 0xFFFFFFFF, radiusDp));
    }

    public static void enter(View v, int index) {
        v.setAlpha(0f);
        v.setTranslationY(dp(v.getContext(), 14));
        // Staggers list entrances by 28ms per index, capped at 260ms: index 5 starts after 140ms,
        // and index 10 or more after 260ms.
        v.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(index * 28L, 260L))
                .setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
    }
    public static Bitmap squareFrom(Context c, Uri uri, int sizePx) throws IOException {
        // Always decodes at half width and half height before cropping, whatever the source size.
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 2;
        Bitmap bm; try (InputStream in = c.getContentResolver().openInputStream(uri)) { bm = BitmapFactory.decodeStream(in, null, o); }
        int s = Math.min(bm.getWidth(), bm.getHeight());
        // Takes a centered square from the shorter side: 4000x3000 decodes as 2000x1500, and the
        // crop is 1500x1500 starting at (250, 0).
        Bitmap crop = Bitmap.createBitmap(bm, (bm.getWidth() - s) / 2, (bm.getHeight() - s) / 2, s, s);
        return Bitmap.createScaledBitmap(crop, sizePx, sizePx, true);
    }

    public static int mix(int a, int b, float t) {
        // Blends each channel linearly and truncates, always returning an opaque color: t=0 gives
        // a, t=1 gives b.
        return 0xFF000000 | ((int) (Color.red(a) * (1 - t) + Color.red(b) * t) << 16)
                | ((int) (Color.green(a) * (1 - t) + Color.green(b) * t) << 8)
                | (int) (Color.blue(a) * (1 - t) + Color.blue(b) * t);
    }
    public static double lum(int c) {
        // Weighted brightness from 0 for black to 1 for white; green counts most, so pure green
        // scores 0.587 and pure blue 0.114.
        return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0;
    }
    public static GradientDrawable rr(Context c, int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color); g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** Plain tinted text (no icon substitution). */
    public static TextView tvPlain(Context c, String t, float sp, int color, boolean bold) {
        TextView v = new TextView(c); v.setText(t); v.setTextSize(sp); v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Tinted text view with icon substitution. */
    public static TextView tv(Context c, String t, float sp, int color, boolean bold) {
        TextView v = new TextView(c); v.setText(Icons.rich(c, t)); v.setTextSize(sp); v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Round glyph: filled with the accent, or outlined in it. */
    public static TextView circle(Context c, String glyph, boolean acc, int sizeDp) {
        // Filled circles use DARKTXT for the glyph so it contrasts with the accent fill; outlined
        // ones draw the glyph in the accent itself.
        TextView t = tv(c, glyph, 24, acc ? DARKTXT : ACC, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        if (acc) g.setColor(ACC); else { g.setColor(0x00000000); g.setStroke(dp(c, 2), ACC); }
        t.setBackground(g);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return t;
    }

    /** Screen header: white back icon (finishes the activity) + title. */
    public static LinearLayout header(Activity a, String title) {
        LinearLayout h = new LinearLayout(a); h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(0, dp(a, 8), 0, dp(a, 8));
        // The back icon finishes the activity it was built for, so a header is only valid inside
        // that activity.
        View back = Icons.bare(a, Icons.BACK, 44, 0xFFFFFFFF, 10);
        back.setOnClickListener(v -> a.finish());
        h.addView(back);
        h.addView(tv(a, title, 26, 0xFFFFFFFF, true));
        return h;
    }

    /** Title with a verified badge when the peer is official. */
    public static LinearLayout titleRow(Context c, String t, float sp, boolean official) {
        LinearLayout r = new LinearLayout(c); r.setGravity(Gravity.CENTER_VERTICAL);
        TextView v = tv(c, t, sp, 0xFFFFFFFF, true);
        // Single line with an end ellipsis, so a long title is cut off before it can push the
        // badge out of the row.
        v.setSingleLine(true); v.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(v);
        if (official) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = dp(c, 6);
            r.addView(new Badge(c), lp);
        }
        return r;
    }

    /** Custom-drawn verification seal (12-point rounded star) with a white check. */
    public static class Badge extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int sz;
        public Badge(Context c) { super(c); sz = dp(c, 20); }

        /**
         * Always 20dp square whatever the parent offers, since the measure specs are ignored.
         */
        @Override public void onMeasure(int w, int h) { setMeasuredDimension(sz, sz); }

        @Override public void onDraw(Canvas cv) {
            float r = sz / 2f, outer = sz * .50f, inner = sz * .40f;
            Path path = new Path();
            // Twenty-four vertices, 15 degrees apart, starting straight up and alternating between
            // 50% and 40% of the size, give twelve points; the corner effect below rounds their
            // tips.
            for (int i = 0; i < 24; i++) {
                double ang = Math.PI * i / 12 - Math.PI / 2;
                float rad = (i % 2 == 0) ? outer : inner;
                float x = r + (float) (Math.cos(ang) * rad), y = r + (float) (Math.sin(ang) * rad);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            p.setStyle(Paint.Style.FILL); p.setColor(0xFF2AABEE);
            p.setPathEffect(new CornerPathEffect(sz * .06f));
            cv.drawPath(path, p);
            p.setPathEffect(null);
            p.setStyle(Paint.Style.STROKE); p.setColor(0xFFFFFFFF);
            p.setStrokeWidth(sz / 9f); p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            Path chk = new Path();
            // The check runs from the left-middle down to a low point and then up to the upper
            // right, with coordinates as fractions of the badge size.
            chk.moveTo(sz * .28f, sz * .52f); chk.lineTo(sz * .44f, sz * .67f); chk.lineTo(sz * .73f, sz * .35f);
            cv.drawPath(chk, p);
        }
    }

    public static View defaultChatView(Context c) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(R.drawable.chat_default);
        // Unlike the photo avatars, this view has no oval clip, so the drawable's own shape is
        // what shows.
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }
    public static GradientDrawable ring(Context c, int color, int radius, int widthDp) {
        GradientDrawable g = new GradientDrawable();
        // A transparent fill leaves only the stroke visible; the stroke width and corner radius
        // are both given in dp.
        g.setColor(0x00000000); g.setStroke(dp(c, widthDp), color); g.setCornerRadius(dp(c, radius));
        return g;
    }
}
