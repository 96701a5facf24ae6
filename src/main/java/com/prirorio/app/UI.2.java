package com.prirorio.app;

import android.app.Activity;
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Shared palette and view factories. The color fields are mutable statics rewritten by applyTheme,
 * so views built earlier keep the old colors.
 */
public class UI {

    /** Accent color (changes with theme). */
    static int ACC = 0xFF3DF0A6;
    static int ACCD = 0xFF1B6B47;
    /** Text that sits on top of the accent (flips between white / dark by accent lightness). */
    static int DARKTXT = 0xFF0A0F0C;
    static int BG = 0xFF000000;     // main/list background
    static int CARD = 0xFF1C1C1C;   // card fill
    static int IN = 0xFF1E1E1E;     // input fill

    static final int WHITE = 0xFFFFFFFF;
    static final int GRAY = 0xFF9A9A9A;
    static final int DBG = 0xFF000000;     // default background
    static final int DCARD = 0xFF1C1C1C;   // default card fill
    static final int DIN = 0xFF1E1E1E;     // default input fill
    /**
     * Valid styles are 0 to 7. Zero and any out-of-range value fall to the bold default.
     */
    static final int TITLE_STYLES = 8;   // number of title font styles

    /** Applies one of the TITLE_STYLES font treatments to a title. */
    public static void titleStyle(TextView t, int st) {
        // Styles 1 and 7 turn on caps and letter spacing, so both are reset first. Otherwise a
        // reused view would keep them after switching styles.
        t.setAllCaps(false);
        t.setLetterSpacing(0f);
        switch (st) {
            case 1: t.setTypeface(Typeface.DEFAULT_BOLD); t.setAllCaps(true); t.setLetterSpacing(0.08f); break;
            case 2: t.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)); break;
            case 3: t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC)); break;
            case 4: t.setTypeface(Typeface.create("serif", Typeface.BOLD)); break;
            case 5: t.setTypeface(Typeface.create("monospace", Typeface.BOLD)); break;
            case 6: t.setTypeface(Typeface.create("cursive", Typeface.BOLD)); break;
            case 7: t.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL)); t.setAllCaps(true); t.setLetterSpacing(0.04f); break;
            default: t.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public static void titleStyle(TextView t) {
        // Before prefs are loaded, style 0 is used.
        titleStyle(t, Store.p != null ? Store.i("tstyle", 0) : 0);
    }

    /** Bumped whenever the palette actually changes. */
    static int rev = 0;

    /** Apply theme colors from prefs. */
    public static void applyTheme() {
        int oacc = ACC;
        // Before prefs are loaded, the first preset is the accent.
        final int A = Store.p == null ? PRESETS[0] : Store.i("acc", PRESETS[0]);
        // Luma under 0.3 is pulled 45% toward white. For example, pure black becomes 0xFF727272,
        // since 255 × 0.45 truncates to 114.
        boolean dk = lum(A) < 0.3;       // lighten very dark accents for visibility
        // ACCD is blended with BG before BG is reloaded below, so it follows the background that
        // was in effect before this call. The alpha OR keeps the accent opaque even if the stored
        // value carries alpha.
        int nacc = (dk ? mix(A, WHITE, 0.45f) : A) | 0xFF000000, nacd = mix(nacc, BG, 0.55f);
        ACC = nacc; ACCD = nacd;
        // The first preset has luma about 0.70, so it gets the dark text. Accents at 0.5 or below
        // get white.
        DARKTXT = lum(ACC) > 0.5 ? 0xFF0A0F0C : WHITE;
        int obg = BG, oCARD = CARD, oIN = IN;
        BG = Look.col("c_bg", DBG);
        CARD = Look.col("c_card", DCARD);
        IN = Look.col("c_in", DIN);
        // bump only on a real change
        if (oacc != ACC || BG != obg || CARD != oCARD || IN != oIN) rev++;
    }

    /** Accent color presets; STYLES holds the matching theme for each index. */
    static final int[] PRESETS = {
            0xFF3DF0A6, 0xFF3BBDFA, 0xFFB388FF, 0xFFFF6FA5, 0xFFFF5C5C, 0xFFFF9F43,
            0xFFFFD93D, 0xFF2DD4BF
    };
    /**
     * STYLES must stay index-aligned with PRESETS and the same length, because styleRes maps a
     * preset index straight into it.
     */
    static final int[] STYLES = {
            R.style.Acc0, R.style.Acc1, R.style.Acc2, R.style.Acc3, R.style.Acc4, R.style.Acc5,
            R.style.Acc6, R.style.Acc7
    };

    /** Two-stop gradients for the fallback avatar (name-hashed). */
    static final int[][] AVG = {
            {0xFFFF885E, 0xFFFF516A}, {0xFFFFCD6A, 0xFFFFA85C},
            {0xFF82B1FF, 0xFF665FFF}, {0xFFA0DE7E, 0xFF54CB68},
            {0xFF53EDD6, 0xFF28C9B7}, {0xFF72D5FD, 0xFF2A9EF1},
            {0xFFE0A2F3, 0xFFD669ED}
    };

    /** Avatar with an online dot cut into the bottom-right (when showDot is set). */
    public static View chatAvatarOnline(Context c, String cid, String name, int dp, boolean showDot) {
        View av = chatAvatar(c, cid, name, dp);
        if (!showDot) return av;
        OnlineAvatarWrap f = new OnlineAvatarWrap(c, dp);
        f.addView(av, new FrameLayout.LayoutParams(-1, -1));
        return f;
    }

    public static View chatAvatar(Context c, String cid, String name, int dp) {
        if (Store.isSecret(cid)) {                      // secret chat shows the peer's avatar
            String peer = Store.secretPeer(cid);
            // With an empty peer, the secret chat keeps its own id and name.
            if (!peer.isEmpty()) { cid = peer; name = Store.display(c, peer); }
        }
        if (cid.equals("official")) return logoView(c);
        // For "saved", withForm is true, so the name is never used and the blue icon avatar is
        // shown.
        if (cid.equals("saved")) return avatar(c, "", dp, false, true);
        File pf = Store.avatarFile(cid);
        if (pf.exists()) {
            // The modification time is part of the key, so a replaced file misses the cache and
            // decodes fresh. The old entry stays until LRU eviction.
            String key = pf.getPath() + pf.lastModified();   // cache-bust on change
            android.graphics.Bitmap bm = AVC.get(key);
            if (bm == null) {
                bm = BitmapFactory.decodeFile(pf.getPath());
                // Only successful decodes are cached, so an undecodable file is read again on
                // every call.
                if (bm != null) {
                    AVC.put(key, bm);
                }
            }
            if (bm != null) {
                ImageView iv = new ImageView(c);
                iv.setImageBitmap(bm);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight());}});
                iv.setClipToOutline(true);
                return iv;
            }
            // undecodable file: fall through to the placeholder
        }
        // group without a picked avatar → default group placeholder (not a person initial)
        if (Store.group(cid) != null) return defaultChatView(c);
        return avatar(c, name, dp, false, false);
    }

    /** Default placeholder for a group chat without its own avatar. */
    public static View defaultChatView(Context c) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(R.drawable.chat_default);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }

    /** Draws a presence dot over the bottom-right of its child, with a transparent
     *  ring cut out around it (CLEAR overlay). */
    public static class OnlineAvatarWrap extends FrameLayout {
        final Paint cutP = new Paint(Paint.ANTI_ALIAS_FLAG), dotP = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float rPx, cutPx;
        public OnlineAvatarWrap(Context c, int dp) {
            super(c);
            setWillNotDraw(false);
            float d = c.getResources().getDisplayMetrics().density;
            // Dot radius is 13.5% of the avatar size, clamped to 4.5–7.5dp. For example, a 48dp
            // avatar gives 6.48dp, and the cut ring adds 2.2dp around it.
            float r = dp * d * 0.135f;
            rPx = Math.max(4.5f * d, Math.min(7.5f * d, r));
            cutPx = rPx + 2.2f * d;
            cutP.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            dotP.setStyle(Paint.Style.FILL);
            dotP.setColor(Look.onlineColor() | 0xFF000000);
        }
        @Override public void dispatchDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // With no size yet, only the child is drawn, so no layer is allocated for an empty
            // area.
            if (w <= 0 || h <= 0) { super.dispatchDraw(canvas); return; }
            float inset = 1.2f * getResources().getDisplayMetrics().density;
            float cx = w - rPx - inset, cy = h - rPx - inset;
            // The offscreen layer is what lets CLEAR punch a transparent ring through the avatar
            // only; drawn straight onto the canvas it would also erase whatever lies behind this
            // view.
            int save = canvas.saveLayer(0, 0, w, h, null);
            super.dispatchDraw(canvas);
            canvas.drawCircle(cx, cy, cutPx, cutP);
            // The color is read again on every draw, so a change to the online color shows without
            // rebuilding the view.
            dotP.setColor(Look.onlineColor() | 0xFF000000);
            canvas.drawCircle(cx, cy, rPx, dotP);
            canvas.restoreToCount(save);
        }
    }

    /** Verified badge: 12-point star + check. */
    public static class Badge extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int size;
        public Badge(Context c) { super(c); size = dp(c, 20); }

        /**
         * The badge is always 20dp square, whatever the parent allows.
         */
        @Override public void onMeasure(int w, int h) { setMeasuredDimension(size, size); }

        @Override public void onDraw(Canvas cv) {
            float cx = size / 2f, cy = size / 2f, ro = size * 0.5f, ri = size * 0.4f;
            Path star = new Path();
            // There are 24 vertices alternating between the outer (half the size) and inner (0.4 ×
            // size) radius, 15° apart. That gives 12 points, starting at the top because of the
            // −90° offset.
            for (int i = 0; i < 24; i++) {
                double a = Math.PI * i / 12 - Math.PI / 2;
                float r = (i % 2 == 0) ? ro : ri;
                float x = cx + (float) (Math.cos(a) * r), y = cy + (float) (Math.sin(a) * r);
                if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF2AABEE);
            p.setPathEffect(new CornerPathEffect(size * 0.06f));
            cv.drawPath(star, p);
            // The paint is shared with the check below, so the rounding effect is cleared before
            // the check is stroked.
            p.setPathEffect(null);
            // white check
            p.setStyle(Paint.Style.STROKE);
            p.setColor(WHITE);
            p.setStrokeWidth(size / 9f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            Path check = new Path();
            check.moveTo(size * 0.28f, size * 0.52f);
            check.lineTo(size * 0.44f, size * 0.67f);
            check.lineTo(size * 0.73f, size * 0.35f);
            cv.drawPath(check, p);
        }
    }

    /** Like tv, but sets the text as-is (no Icons.rich). */
    public static TextView tvPlain(Context c, String s, float sp, int col, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(col);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** Circular avatar: own photo or the logo when preferPhoto, an icon avatar when
     *  withForm, else a gradient initial of the name. */
    public static View avatar(Context c, String name, int dp, boolean preferPhoto, boolean withForm) {
        File f = new File(c.getFilesDir(), "avatar.png");
        if (preferPhoto && f.exists()) {
            ImageView iv = new ImageView(c);
            iv.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight());}});
            iv.setClipToOutline(true);
            return iv;
        }
        if (preferPhoto && !withForm) {
            // Default own avatar = the logo, clipped to a circle.
            ImageView iv = new ImageView(c);
            iv.setImageResource(R.drawable.logo);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight());}});
            iv.setClipToOutline(true);
            return iv;
        }
        if (withForm) {
            // Icon-style avatar: a white icon on a blue circle.
            android.widget.FrameLayout prof = new android.widget.FrameLayout(c);
            GradientDrawable pbg = new GradientDrawable();
            pbg.setShape(GradientDrawable.OVAL);
            pbg.setColor(0xFF2AABEE);
            prof.setBackground(pbg);
            // Padding on each side is 24% of the avatar's pixel size.
            int pad = Math.round(dp(c, dp) * 0.24f);
            prof.addView(new Icons(c, 41, 0xFFFFFFFF), new android.widget.FrameLayout.LayoutParams(
                    -1, -1, android.view.Gravity.CENTER));
            prof.setPadding(pad, pad, pad, pad);
            return prof;
        }
        // Colored initial avatar — code-point safe.
        TextView f2 = new TextView(c);
        f2.setGravity(Gravity.CENTER);
        f2.setTextColor(0xFFFFFFFF);
        f2.setTextSize(dp / 2.4f);
        f2.setTypeface(Typeface.DEFAULT_BOLD);
        String init = "?";
        if (name != null && !name.isEmpty()) {
            // Cutting at one code point keeps an emoji or other surrogate pair whole instead of
            // splitting it.
            init = name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
        }
        f2.setText(init);
        // The same name always hashes to the same gradient. A null name uses the first one.
        int[] g = AVG[Math.abs(name == null ? 0 : name.hashCode()) % AVG.length];
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{g[0], g[1]});
        grad.setShape(GradientDrawable.OVAL);
        f2.setBackground(grad);
        return f2;
    }

    /** Primary action button. {@code filled} = accent gradient fill with DARKTXT text;
     *  otherwise an ACC outline + ACC text. */
    public static Button btn(Context c, String s, boolean filled) {
        Button b = new Button(c);
        b.setText(Icons.rich(c, s));
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(filled ? DARKTXT : ACC);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{mix(ACC, WHITE, 0.18f), ACC});
        fill.setCornerRadius(dp(c, 30));
        GradientDrawable bg = filled ? fill : ring(c, ACC, 30, 2);
        // The ripple mask uses the same 30dp radius as the background, so the ripple stays inside
        // the rounded shape.
        b.setBackground(ripple(c, bg, 30));
        // Dropping the default state animator leaves press() scaling as the only touch motion.
        b.setStateListAnimator(null);
        press(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(c, 56));
        lp.topMargin = dp(c, 10);
        b.setLayoutParams(lp);
        return b;
    }

    /** Chat-bubble background. mine: the tail corner is bottom-right, else bottom-left.
     *  chain: the tail corner is reduced to at most 4dp. */
    public static GradientDrawable bubble(Context c, int fill, int r, boolean mine, boolean chain) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        // With chain set, the tail corner is at most 4dp, and never larger than the other corners.
        float big = dp(c, r), tail = chain ? Math.min(big, dp(c, 4)) : big;
        // corners: tl,tl, tr,tr, br,br, bl,bl
        g.setCornerRadii(mine
                ? new float[]{big, big, big, big, tail, tail, big, big}
                : new float[]{big, big, big, big, big, big, tail, tail});
        return g;
    }

    /** Card container: vertical layout on a rounded CARD background. */
    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = rr(c, CARD, 28);
        bg.setStroke(dp(c, 1), 0x14FFFFFF);
        l.setBackground(bg);
        l.setPadding(dp(c, 18), dp(c, 8), dp(c, 18), dp(c, 14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(c, 14);
        l.setLayoutParams(p);
        return l;
    }

    /** Round button: accent-filled circle, or an accent outline with accent text. */
    public static TextView circle(Context c, String txt, boolean filled, int px) {
        TextView t = tv(c, txt, 24, filled ? DARKTXT : ACC, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        if (filled) {
            g.setColor(ACC);                       // primary action = accent fill + DARKTXT glyph
        } else {
            g.setColor(Color.TRANSPARENT);         // secondary = ACCENT outline + ACCENT glyph
            g.setStroke(dp(c, 2), ACC);
        }
        t.setBackground(g);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, px), dp(c, px)));
        return t;
    }

    /** List item entrance: fade-in + slight lift, staggered by its index. */
    public static void enter(View v, int i) {
        v.setAlpha(0f);
        v.setTranslationY(dp(v.getContext(), 14));
        v.animate().alpha(1f).translationY(0f)
                .setStartDelay(Math.min(i * 28L, 260L))
                .setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
    }

    /** Screen header: back button + title. */
    public static LinearLayout header(Activity a, String title) {
        LinearLayout h = new LinearLayout(a);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(0, dp(a, 8), 0, dp(a, 8));
        // back = bare white icon that finishes the activity
        View back = Icons.bare(a, 8, 44, WHITE, 10);
        back.setOnClickListener(v -> a.finish());
        h.addView(back);
        TextView t = tv(a, title, 26, WHITE, true);
        h.addView(t);
        return h;
    }

    public static double lum(int c) {
        // These are Rec. 601 luma weights. The result runs from 0 to 1, and alpha is ignored.
        return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0;
    }

    /**
     * t=0 gives a and t=1 gives b. Channels truncate, and the result is always opaque, whatever
     * the inputs' alpha.
     */
    public static int mix(int a, int b, float t) {
        int r = (int) (Color.red(a) * (1 - t) + Color.red(b) * t),
                g = (int) (Color.green(a) * (1 - t) + Color.green(b) * t),
                bl = (int) (Color.blue(a) * (1 - t) + Color.blue(b) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /** Universal press feedback: briefly shrink + bounce back.
     *  onTouch returns FALSE → never consumes the event, so the click/ripple
     *  behavior of each view is untouched. */
    public static void press(final View v) {
        // This replaces any touch listener already set on the view.
        v.setOnTouchListener((view, e) -> {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(90)
                        .setInterpolator(new DecelerateInterpolator()).start();
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                view.animate().scaleX(1f).scaleY(1f).setDuration(260)
                        .setInterpolator(new OvershootInterpolator(3f)).start();
            }
            return false;
        });
    }

    /** The app logo as a circle (clipped). */
    public static View logoView(Context c) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(R.drawable.logo);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight());}});
        iv.setClipToOutline(true);
        return iv;
    }

    /** Downscales (power-of-two sampling) and EXIF-rotates an image into a cached JPEG;
     *  returns its path, or null on failure. */
    public static String prepPhoto(Context c, Uri u, String name, int maxPx) {
        try {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inJustDecodeBounds = true;
            // The first pass reads only the bounds. Each decode consumes its stream, which is why
            // the uri is opened again for every pass.
            BitmapFactory.decodeStream(c.getContentResolver().openInputStream(u), null, bo);
            int s = 1;
            while (Math.max(bo.outWidth, bo.outHeight) / s > maxPx) s *= 2;
            BitmapFactory.Options bo2 = new BitmapFactory.Options();
            bo2.inSampleSize = s;
            Bitmap bm = BitmapFactory.decodeStream(c.getContentResolver().openInputStream(u), null, bo2);
            if (bm == null) return null;
            int rot = ExifInterface.ORIENTATION_NORMAL;
            try {
                rot = new ExifInterface(c.getContentResolver().openInputStream(u))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {}
            Matrix m = new Matrix();
            // Only the three pure rotations are applied; mirrored orientations are left as
            // decoded.
            if (rot == ExifInterface.ORIENTATION_ROTATE_90) m.postRotate(90);
            else if (rot == ExifInterface.ORIENTATION_ROTATE_180) m.postRotate(180);
            else if (rot == ExifInterface.ORIENTATION_ROTATE_270) m.postRotate(270);
            if (!m.isIdentity())
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            // A file already in the cache dir under this name is overwritten.
            File out = new File(c.getCacheDir(), name);
            FileOutputStream fos = new FileOutputStream(out);
            bm.compress(Bitmap.CompressFormat.JPEG, 88, fos);
            fos.close();
            return out.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    /** Outlined/transparent rounded ring (non-solid button). */
    public static GradientDrawable ring(Context c, int col, int r, int strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.TRANSPARENT);
        g.setStroke(dp(c, strokeDp), col);
        g.setCornerRadius(dp(c, r));
        return g;
    }

    /** Wrap a button drawable with a neutral ripple. */
    public static Drawable ripple(Context c, Drawable content, int r) {
        return new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), content, rr(c, WHITE, r));
    }

    /** Plain rounded color fill. */
    public static GradientDrawable rr(Context c, int col, int r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(col);
        g.setCornerRadius(dp(c, r));
        return g;
    }

    public static Bitmap squareFrom(Context c, Uri u, int out) throws FileNotFoundException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The image is always decoded at half size, then center-cropped to its shorter side. For
        // example, 3000×2000 becomes 1500×1000, cropped to 1000×1000 from x=250, then scaled to
        // out×out.
        opt.inSampleSize = 2;
        Bitmap b = BitmapFactory.decodeStream(c.getContentResolver().openInputStream(u), null, opt);
        int s = Math.min(b.getWidth(), b.getHeight());
        Bitmap crop = Bitmap.createBitmap(b, (b.getWidth() - s) / 2, (b.getHeight() - s) / 2, s, s);
        return Bitmap.createScaledBitmap(crop, out, out, true);
    }

    /** Pick the preset with the smallest color distance from the current ACC. */
    public static int styleRes() {
        int best = 0;
        long bd = Long.MAX_VALUE;
        for (int i = 0; i < PRESETS.length; i++) {
            // This is the squared RGB distance. ACC may have been lightened away from every
            // preset, so the nearest one is taken rather than an exact match.
            long dr = (long) Math.pow(Color.red(PRESETS[i]) - Color.red(ACC), 2)
                    + (long) Math.pow(Color.green(PRESETS[i]) - Color.green(ACC), 2)
                    + (long) Math.pow(Color.blue(PRESETS[i]) - Color.blue(ACC), 2);
            // Strict less-than means a tie keeps the lower index.
            if (dr < bd) {
                bd = dr;
                best = i;
            }
        }
        return STYLES[best];
    }

    /** Title + (for a verified account) a ✔ badge, vertically centered. */
    public static LinearLayout titleRow(Context c, String txt, float sp, boolean verified) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = tv(c, txt, sp, WHITE, true);
        t.setSingleLine(true);
        // On one line with an ellipsis, a long title does not wrap or push the badge off the row.
        t.setEllipsize(TextUtils.TruncateAt.END);   // long titles don't wrap / push the badge
        r.addView(t);
        if (verified) {
            LinearLayout.LayoutParams bp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.leftMargin = dp(c, 6);
            r.addView(new Badge(c), bp);
        }
        return r;
    }

    public static TextView tv(Context c, String s, float sp, int col, boolean bold) {
        TextView t = new TextView(c);
        t.setText(Icons.rich(c, s));   // inline icons via Icons.rich
        t.setTextSize(sp);
        t.setTextColor(col);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * With no size override, LruCache counts entries, so this holds up to 30 bitmaps regardless of
     * their byte size.
     */
    static final LruCache<String, Bitmap> AVC = new LruCache<>(30);

    public static int dp(Context c, float d) {
        // Rounds to the nearest pixel. For example, 14dp at density 2.75 is 38.5, which becomes
        // 39.
        return Math.round(d * c.getResources().getDisplayMetrics().density);
    }
}
