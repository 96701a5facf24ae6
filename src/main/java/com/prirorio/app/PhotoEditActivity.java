/*
 * Photo editor screen around EditorView: the picture from the "in" extra is edited with the view's
 * tools (crop and aspect, rotate, adjustments, filters and frames, brushes, shapes, text, emoji and
 * photo stickers, undo/redo) and done renders the crop into a JPEG at the "out" path, returned as
 * RESULT_OK with "out". A long press on a text or a sticker offers editing or removing it.
 */
package com.prirorio.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Holds the editor view plus the options row and the tool row below it. Each chip or swatch tap
 * changes state on the EditorView (or the adj/filt fields here) and then calls tool() again, which
 * rebuilds both rows so the highlighted chips match the new state.
 */
public class PhotoEditActivity extends BaseAct {
    String inPath, outPath;
    EditorView ev;
    LinearLayout opts, tools;
    View undoBtn, redoBtn;
    /**
     * Opaque ARGB palette shared by the brush and shape swatches (colors) and the text dialog
     * swatches.
     */
    static final int[] COLORS = {0xFFFFFFFF, 0xFF000000, 0xFFFF5C5C, 0xFFFFB74D, 0xFFFFEB3B, 0xFF3DF0A6, 0xFF3BBDFA, 0xFF7C4DFF, 0xFFFF4FA3};
    /**
     * Each entry becomes one chip in the sticker tool and is passed as-is to addEmojiSticker.
     */
    static final String[] EMOJI = {"😀", "😂", "😍", "😎", "🥳", "😢", "😡", "👍", "👏", "🙏", "❤️", "🔥", "⭐", "🎉", "🌸", "☀️", "🌙", "⚡", "🍕", "☕", "🐱", "🐶", "✈️", "📍"};
    /** Adjustment currently on the slider: index into ADJ. */
    int adj = 0;
    /** Chosen filter: index into filter(). */
    int filt = 0;
    /**
     * Labels for the adjustment chips. Position i here is the value stored in adj, and
     * adjGet/adjSet map 0 to 5 to their own fields while every higher index falls to the fade
     * field.
     */
    static final String[] ADJ = {"☀", "◐", "🎨", "🌡", "💧", "◎", "🌫"};

    /** A picked picture becomes a sticker (the photo tool). */
    ActivityResultLauncher<String> pickPhoto = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> addPhoto(uri));

    /**
     * Builds a vertical layout: the top bar, the editor (which takes all leftover height), a 64dp
     * options row and the tool row. The view's callbacks are wired before tool() runs for the
     * first time.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        inPath = getIntent().getStringExtra("in"); outPath = getIntent().getStringExtra("out");
        // Checking for null first means decodeFile is never called with a missing path.
        Bitmap src = inPath == null || outPath == null ? null : BitmapFactory.decodeFile(inPath);
        // Missing extras or an unreadable picture end the screen with the cancelled result.
        if (src == null) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF000000);
        LinearLayout bar = VideoEditActivity.topBar(this, R.string.photo);
        // The undo and redo lambdas read the ev field when clicked. ev is assigned a few lines
        // below, so it is set by the time any click can happen.
        undoBtn = glyph("↶", () -> ev.undo()); bar.addView(undoBtn);
        redoBtn = glyph("↷", () -> ev.redo()); bar.addView(redoBtn);
        View done = UI.circle(this, "\u2714", true, 52); done.setOnClickListener(v -> done());
        bar.addView(done); root.addView(bar);
        ev = new EditorView(this);
        ev.setBitmap(src);
        // Every history change in the view re-dims the undo and redo buttons through paintUndo.
        ev.onChange = this::paintUndo;
        ev.tl = this::textMenu;
        ev.sl = this::stickerMenu;
        // Height 0 with weight 1 lets the editor fill whatever height the bar and the two scroll
        // rows leave.
        root.addView(ev, new LinearLayout.LayoutParams(-1, 0, 1f));
        HorizontalScrollView os = new HorizontalScrollView(this); os.setHorizontalScrollBarEnabled(false);
        opts = new LinearLayout(this); opts.setGravity(Gravity.CENTER_VERTICAL);
        opts.setPadding(UI.dp(this, 8), UI.dp(this, 6), UI.dp(this, 8), UI.dp(this, 6));
        os.addView(opts); root.addView(os, new LinearLayout.LayoutParams(-1, UI.dp(this, 64)));
        HorizontalScrollView ts = new HorizontalScrollView(this); ts.setHorizontalScrollBarEnabled(false);
        tools = new LinearLayout(this); tools.setPadding(UI.dp(this, 8), 0, UI.dp(this, 8), UI.dp(this, 10));
        ts.addView(tools); root.addView(ts);
        setContentView(root);
        // The screen opens on the crop tool. paintUndo then sets the starting alpha of both
        // history buttons.
        tool(EditorView.T_CROP);
        paintUndo();
    }

    @Override public boolean canRecreate() { return false; }

    /** Selects a tool: marks its tab and fills the options row with what that tool offers. */
    public void tool(int t) {
        // Tab i is highlighted when i equals t, and tapping it calls tool(i). This means the order
        // of the names array is the tool numbering that tool() and the switch below rely on.
        ev.setTool(t);
        String[] names = {"✂ " + getString(R.string.crop), "☀ " + Tx.s(this, "Корекція", "Adjust"),
                "🎞 " + getString(R.string.filters), "✏ " + getString(R.string.draw), "⬛ " + Tx.s(this, "Фігури", "Shapes"),
                "Aa", "🙂 " + getString(R.string.emoji), "🖼 " + getString(R.string.photo)};
        tools.removeAllViews();
        for (int i = 0; i < names.length; i++) { final int k = i; tools.addView(chip(names[i], i == t, () -> tool(k))); }
        // The options row is rebuilt from scratch on each call, so a tool's controls always
        // reflect current editor state.
        opts.removeAllViews();
        switch (t) {
            case EditorView.T_CROP:
                // Aspect 0 stands for free cropping, so this chip is selected whenever ev.aspect
                // is exactly 0.
                opts.addView(chip(getString(R.string.crop_free), ev.aspect == 0, () -> aspect(0)));
                String[] an = {"1:1", "4:3", "3:4", "16:9", "9:16"}; float[] av = {1f, 4f / 3, 3f / 4, 16f / 9, 9f / 16};
                // The comparison uses a 0.001 tolerance rather than ==. For example, after
                // choosing 16:9, ev.aspect near 1.7778 marks only that chip, since 4:3 (1.3333)
                // differs by far more.
                for (int i = 0; i < an.length; i++) { final float a = av[i]; opts.addView(chip(an[i], Math.abs(ev.aspect - a) < 0.001f, () -> aspect(a))); }
                opts.addView(chip("⟳ " + getString(R.string.rotate), false, () -> ev.rotate90()));
                break;
            case EditorView.T_ADJUST: {
                for (int i = 0; i < ADJ.length; i++) { final int k = i; opts.addView(chip(ADJ[i], i == adj, () -> { adj = k; tool(EditorView.T_ADJUST); })); }
                // The slider runs 0 to 200 and is offset by 100, so the stored value spans -100 to
                // 100. For example, progress 150 calls adjSet(50), and a stored 0 shows the thumb
                // at the centre.
                SeekBar s = new SeekBar(this); s.setMax(200); s.setProgress(adjGet() + 100);
                s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags write back. The programmatic setProgress above never calls
                    // adjSet.
                    public void onProgressChanged(SeekBar sb, int v, boolean user) { if (user) { adjSet(v - 100); ev.invalidate(); } }
                    public void onStartTrackingTouch(SeekBar sb) { }
                    public void onStopTrackingTouch(SeekBar sb) { }
                });
                opts.addView(s, new LinearLayout.LayoutParams(UI.dp(this, 200), -2));
                // After resetting, tool() is called again so the rebuilt slider shows the reset
                // value of the chosen adjustment.
                opts.addView(chip("↺", false, () -> { ev.resetAdjustments(); tool(EditorView.T_ADJUST); }));
                break;
            }
            case EditorView.T_FILTER: {
                int[] fn = {R.string.filter_none, R.string.filter_bw, R.string.filter_warm, R.string.filter_cool, R.string.filter_vintage};
                // The chosen filter index is kept in filt, because the view receives only the
                // ColorMatrix built by filter(k).
                for (int i = 0; i < fn.length; i++) { final int k = i; opts.addView(chip(getString(fn[i]), filt == i, () -> { filt = k; ev.setFilter(filter(k)); tool(EditorView.T_FILTER); })); }
                String[] fr = {"▢ ✕", "⬜", "🖼", "🎬", "✨", "◯"};
                // Frame chip i sets frameKind to i directly, then calls ev.changed() before
                // redrawing the chips.
                for (int i = 0; i < fr.length; i++) { final int k = i; opts.addView(chip(fr[i], ev.frameKind == i, () -> { ev.frameKind = k; ev.changed(); tool(EditorView.T_FILTER); })); }
                break;
            }
            case EditorView.T_DRAW: {
                String[] bn = {getString(R.string.brush_pen), getString(R.string.brush_marker), getString(R.string.brush_neon), "┅", "▦", getString(R.string.brush_eraser)};
                for (int i = 0; i < bn.length; i++) { final int k = i; opts.addView(chip(bn[i], ev.brush == i, () -> { ev.brush = k; tool(EditorView.T_DRAW); })); }
                opts.addView(chip(getString(R.string.gradient), ev.grad, () -> { ev.grad = !ev.grad; tool(EditorView.T_DRAW); }));
                // The width slider runs 0 to 60 and starts from brushW truncated to int. The
                // listener floors the value at 2, so progress 0 gives a width of 2.
                SeekBar s = new SeekBar(this); s.setMax(60); s.setProgress((int) ev.brushW);
                s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar sb, int v, boolean user) { ev.brushW = Math.max(2, v); }
                    public void onStartTrackingTouch(SeekBar sb) { }
                    public void onStopTrackingTouch(SeekBar sb) { }
                });
                opts.addView(UI.tv(this, getString(R.string.thickness), 13, 0xFF9A9A9A, false));
                opts.addView(s, new LinearLayout.LayoutParams(UI.dp(this, 140), -2));
                // The current tool is passed along so that a swatch tap rebuilds this same tool's
                // row.
                colors(t);
                break;
            }
            case EditorView.T_SHAPE: {
                String[] sn = {"↗", "▭", "■", "◯", "╱"};
                for (int i = 0; i < sn.length; i++) { final int k = i; opts.addView(chip(sn[i], ev.shapeKind == i, () -> { ev.shapeKind = k; tool(EditorView.T_SHAPE); })); }
                colors(t);
                break;
            }
            case EditorView.T_TEXT:
                opts.addView(chip("+ Aa", false, () -> textDialog(null)));
                break;
            case EditorView.T_STICKER:
                // In an enhanced for, e is a new effectively final variable on each pass, so each
                // chip captures its own emoji.
                for (String e : EMOJI) opts.addView(chip(e, false, () -> ev.addEmojiSticker(e)));
                break;
            case EditorView.T_PHOTO:
                opts.addView(chip("+ 🖼 " + getString(R.string.gallery), false, () -> pickPhoto.launch("image/*")));
                break;
        }
    }

    /**
     * Rebuilds the crop row after setting the ratio so the chosen chip becomes highlighted.
     */
    public void aspect(float a) { ev.setAspect(a); tool(EditorView.T_CROP); }

    /** Colour swatches for brushes and shapes; a long press picks the gradient's second colour. */
    public void colors(int t) {
        // The swatch matching ev.color gets the ring background. A tap sets the colour and
        // rebuilds so the ring moves. A long press sets color2 without rebuilding, so it shows no
        // mark.
        for (int c : COLORS) {
            View s = new View(this);
            s.setBackground(ev.color == c ? UI.ring(this, c, 16, 4) : UI.rr(this, c, 16));
            s.setOnClickListener(v -> { ev.color = c; tool(t); });
            s.setOnLongClickListener(v -> { ev.color2 = c; return true; });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(this, 30), UI.dp(this, 30));
            lp.leftMargin = UI.dp(this, 6); opts.addView(s, lp);
        }
    }

    /**
     * Returns null for index 0 and any unknown index. Indices 2 and 3 scale the channels: 2 raises
     * red by 12% and lowers blue by 15%, and 3 does the reverse. Index 4 mixes red, green and blue
     * into each output channel while alpha passes through unchanged.
     */
    public static ColorMatrix filter(int k) {
        ColorMatrix m = new ColorMatrix();
        switch (k) {
            case 1: m.setSaturation(0); return m;
            case 2: m.setScale(1.12f, 1.0f, 0.85f, 1f); return m;
            case 3: m.setScale(0.88f, 1.0f, 1.15f, 1f); return m;
            case 4: m.set(new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0}); return m;
            default: return null;
        }
    }

    /**
     * Reads the field that adj points at. Index 6 and anything beyond it return adjFade.
     */
    public int adjGet() {
        switch (adj) { case 0: return ev.adjBright; case 1: return ev.adjContrast; case 2: return ev.adjSat; case 3: return ev.adjWarm;
            case 4: return ev.adjTint; case 5: return ev.adjVignette; default: return ev.adjFade; }
    }

    /**
     * Vignette and fade are clamped at 0, so the left half of the slider stores 0 for them. For
     * example, progress 40 gives v = -60, which is stored as 0.
     */
    public void adjSet(int v) {
        switch (adj) { case 0: ev.adjBright = v; break; case 1: ev.adjContrast = v; break; case 2: ev.adjSat = v; break; case 3: ev.adjWarm = v; break;
            case 4: ev.adjTint = v; break; case 5: ev.adjVignette = Math.max(0, v); break; default: ev.adjFade = Math.max(0, v); }
    }

    /** New text (t null) or editing an existing one: the words, their colour and background style. */
    public void textDialog(EditorView.TextItem t) {
        // With t null the dialog creates a new text. Otherwise it edits t in place, and only when
        // OK is pressed.
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this, 20); box.setPadding(p, p, p, p);
        EditText e = new IncogEdit(this);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (t != null) e.setText(t.s);
        box.addView(e);
        // These are one-element arrays so the click lambdas can change them. The defaults for a
        // new text are white with background style 1.
        final int[] col = {t != null ? t.color : 0xFFFFFFFF}, bg = {t != null ? t.bgStyle : 1};
        LinearLayout sw = new LinearLayout(this); sw.setPadding(0, UI.dp(this, 10), 0, 0);
        for (int c : COLORS) {
            View s = new View(this); s.setBackground(UI.rr(this, c, 14));
            s.setOnClickListener(v -> { col[0] = c; e.setTextColor(c); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(this, 26), UI.dp(this, 26)); lp.rightMargin = UI.dp(this, 6);
            sw.addView(s, lp);
        }
        box.addView(sw);
        // The label is 1-based. Style 1 reads "2/4", and each tap cycles the style 0→1→2→3→0.
        TextView style = UI.tv(this, "A ▢ " + (bg[0] + 1) + "/4", 15, UI.ACC, true);
        style.setPadding(0, UI.dp(this, 12), 0, 0);
        style.setOnClickListener(v -> { bg[0] = (bg[0] + 1) % 4; style.setText("A ▢ " + (bg[0] + 1) + "/4"); });
        box.addView(style);
        new AlertDialog.Builder(this).setTitle(R.string.text_color).setView(box)
                .setPositiveButton("OK", (d, w) -> {
                    // Blank or whitespace-only input does nothing, so an existing text keeps its
                    // old words and style.
                    String s = e.getText().toString().trim();
                    if (s.isEmpty()) return;
                    // The starting size is 8% of the crop width, but at least 24. For example, a
                    // width of 1000 gives 80, while a width of 200 gives 24 instead of 16.
                    if (t == null) ev.addText(s, col[0], Math.max(24f, ev.crop.width() * 0.08f), bg[0], 0);
                    else { t.s = s; t.color = col[0]; t.bgStyle = bg[0]; ev.changed(); }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Long press on a text: edit it, change its font, or remove it. */
    public void textMenu(EditorView.TextItem t) {
        // Dialog item index w selects the action. "Font" cycles fontIdx through 0 to 3 and wraps
        // back to 0.
        new AlertDialog.Builder(this).setItems(new String[]{"✏ " + getString(R.string.edit), "Aa " + getString(R.string.font_size),
                "🗑 " + getString(R.string.delete)}, (d, w) -> {
            if (w == 0) textDialog(t);
            else if (w == 1) { t.fontIdx = (t.fontIdx + 1) % 4; ev.changed(); }
            else ev.remove(t);
        }).show();
    }

    /** Long press on a sticker: bring it to the front or remove it. */
    public void stickerMenu(EditorView.Sticker s) {
        // Item 0 raises the sticker above the others; item 1 removes it.
        new AlertDialog.Builder(this).setItems(new String[]{"⬆ " + getString(R.string.to_front), "🗑 " + getString(R.string.delete)}, (d, w) -> {
            if (w == 0) ev.toFront(s); else ev.remove(s);
        }).show();
    }

    /**
     * The picker returns null when nothing is chosen. Preparing and decoding the file happen on a
     * worker thread, and the bitmap is handed to the view only on the UI thread. A null path or a
     * failed decode adds nothing.
     */
    public void addPhoto(Uri uri) {
        if (uri == null) return;
        new Thread(() -> {
            String p = UI.prepPhoto(this, uri, "story_sticker.jpg", 800);
            Bitmap b = p == null ? null : BitmapFactory.decodeFile(p);
            if (b != null) runOnUiThread(() -> ev.addSticker(b));
        }).start();
    }

    /**
     * Returns early while the undo button does not exist yet. Unavailable actions are dimmed to
     * 35% opacity instead of being disabled.
     */
    public void paintUndo() {
        if (undoBtn == null) return;
        undoBtn.setAlpha(ev.canUndo() ? 1f : 0.35f); redoBtn.setAlpha(ev.canRedo() ? 1f : 0.35f);
    }

    /** Renders the crop with every edit into outPath on a worker thread, then returns it. */
    public void done() {
        // Rendering happens on the UI thread. Only JPEG compression (quality 90) and the file
        // write run on the worker.
        Bitmap out = ev.render();
        new Thread(() -> {
            boolean ok;
            try (FileOutputStream fo = new FileOutputStream(new File(outPath))) { ok = out.compress(Bitmap.CompressFormat.JPEG, 90, fo); }
            catch (Exception e) { ok = false; }
            // ok is assigned in two branches, so it is copied into a final local for the UI
            // lambda.
            boolean fine = ok;
            runOnUiThread(() -> {
                // A failed or rejected write shows a toast and returns RESULT_CANCELED. Either way
                // the screen finishes.
                if (!fine) { Toast.makeText(this, R.string.too_big, Toast.LENGTH_SHORT).show(); setResult(RESULT_CANCELED); }
                else setResult(RESULT_OK, new Intent().putExtra("out", outPath));
                finish();
            });
        }).start();
    }

    /**
     * Builds a large white tappable glyph used for the undo and redo buttons in the top bar.
     */
    TextView glyph(String g, Runnable r) {
        TextView t = UI.tv(this, g, 24, 0xFFFFFFFF, true);
        t.setPadding(UI.dp(this, 10), UI.dp(this, 4), UI.dp(this, 10), UI.dp(this, 4));
        t.setOnClickListener(v -> r.run());
        return t;
    }

    /**
     * A selected chip gets the accent background with dark text, an unselected one dark grey with
     * white text. Each chip's right margin spaces the row.
     */
    TextView chip(String label, boolean sel, Runnable r) {
        TextView t = UI.tv(this, label, 14, sel ? UI.DARKTXT : 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER); t.setSingleLine(true);
        t.setPadding(UI.dp(this, 14), UI.dp(this, 8), UI.dp(this, 14), UI.dp(this, 8));
        t.setBackground(sel ? UI.rr(this, UI.ACC, 18) : UI.rr(this, 0xFF1E1E1E, 18));
        t.setOnClickListener(v -> r.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = UI.dp(this, 6);
        t.setLayoutParams(lp);
        return t;
    }
}
