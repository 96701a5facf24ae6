/*
 * An Android view for editing a photo. It keeps one bitmap, a crop rectangle, colour adjustments
 * and four lists of overlays (freehand strokes, shapes, stickers, text), all placed in
 * bitmap-pixel coordinates. Each touch is mapped back into those coordinates through the inverse
 * of the display matrix that fit() rebuilds. A mode field then sends the gesture to drawing, shape
 * sizing, item dragging, item or view pinching, view panning, or crop editing. drawScene composes
 * the photo and every layer in image space, and on-screen drawing, flatten and render all call it.
 * history holds added items in order, and undo/redo move them between history, redoList and the
 * per-kind lists.
 */
package com.prirorio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Before drawing or hit testing, fit() must run so that dispMat/invMat match the current view size
 * and user transform. onDraw and toImg both call it first.
 */
public class EditorView extends View {
    /**
     * Called from the long-press handler with the topmost text item under the finger, after any
     * drag that ACTION_DOWN started has been cancelled.
     */
    public interface TextListener { void onLong(TextItem t); }
    /**
     * Removes the sticker from both the draw list and history, so it is neither painted nor
     * reachable by undo. changed() then redraws and notifies onChange.
     */
    public void remove(Sticker s) { stickers.remove(s); history.remove(s); changed(); }
    public void remove(TextItem t) { texts.remove(t); history.remove(t); changed(); }
    public interface StickerListener { void onLong(Sticker s); }

    // ===== Data =====
    Bitmap bmp;
    /**
     * Crop bounds in bitmap pixels. setBitmap and rotateBy reset them to the whole image, and
     * drawFrame and render both read them.
     */
    final RectF crop = new RectF();
    /**
     * Width divided by height. For example, 16/9 ≈ 1.78 makes setAspect and dragCorner keep height
     * = width / 1.78.
     */
    float aspect = 0f;                     // 0=free, else w/h
    /**
     * Draw order within each list is paint order. Items at the end are drawn last and found first
     * by the hit tests, which walk backwards.
     */
    final List<TextItem> texts = new ArrayList<>();
    final List<Stroke> strokes = new ArrayList<>();
    final List<ShapeItem> shapes = new ArrayList<>();
    final List<Sticker> stickers = new ArrayList<>();
    /**
     * Every committed stroke, shape, sticker and text, in the order added. drawStrokesAndShapes
     * paints strokes and shapes in this order, so an eraser stroke clears only what came before
     * it.
     */
    final java.util.List<Object> history = new java.util.ArrayList<>();
    /**
     * Items taken off history by undo. pushHistory empties it, so any new edit ends the redo
     * chain.
     */
    final java.util.List<Object> redoList = new java.util.ArrayList<>();

    // ===== Edit params =====
    int tool = 0;                  // 0=crop 1=adjust 2=filter 3=draw 4=shape 5=text 6=sticker 7=photo
    /**
     * brush takes the B_ constants and shapeKind takes the S_ constants; both are copied into each
     * new item on ACTION_DOWN.
     */
    int brush = 0, shapeKind = 0;
    int frameKind = 0;
    int color = 0xFFFF5C5C, color2 = 0xFF3BBDFA;
    float brushW = 12f;
    /**
     * Display density, used to convert fixed on-screen sizes (handles, padding, dash lengths) into
     * pixels.
     */
    final float dp;
    boolean grad = false;
    /**
     * Signed slider values applied in basePaint and drawScene. For example, adjSat = -100 gives
     * saturation 0, and adjFade and adjVignette take effect only when positive.
     */
    int adjBright = 0, adjContrast = 0, adjSat = 0, adjWarm = 0, adjTint = 0, adjVignette = 0, adjFade = 0;
    android.graphics.ColorMatrix presetFilter = null;
    /**
     * Fine rotation in degrees plus mirror flags. They apply only to the photo layer in drawScene
     * and to the pixel-brush shader, not to overlays.
     */
    float rotFine = 0f; boolean flipH = false, flipV = false;
    TextListener tl; StickerListener sl;
    Runnable onChange;

    // ===== Interaction =====
    Bitmap pixelBmp;
    /**
     * The stroke or shape being drawn by the current finger. It is already in strokes/shapes but
     * joins history only on ACTION_UP.
     */
    Stroke curStroke; ShapeItem curShape;
    TextItem dragText; Sticker dragSticker; float grabDx, grabDy;
    // 1=move crop 2=crop corner 3=drag text 4=draw 5=pinch item 6=drag sticker 7=pinch view 8=pan view 9=shape
    int mode = 0; float lastX, lastY, anchorX, anchorY;
    int handle;
    /**
     * Item pinch state saved by startPinch: the finger distance and angle at pinch start, plus the
     * item's scale/size and rotation at that moment.
     */
    float pinchDist, pinchScale, pinchRot, pinchAngle;
    /**
     * The pinch midpoint in image coordinates, and the item's position when the pinch began.
     * Moving the midpoint moves the item by the same amount.
     */
    float pinchMidX, pinchMidY, pinchItemX, pinchItemY;
    // World transform (user zoom/pan/rotate of the photo)
    float scale = 1f, vScale = 1f, vTx = 0f, vTy = 0f, vRot = 0f;
    float offsetX, offsetY;
    /**
     * Screen position of the finger and vTx/vTy at the start of a one-finger pan (mode 8).
     */
    float panSx, panSy, panStartTx, panStartTy;
    /**
     * View pinch state at pinch start, in screen pixels and view-transform units, used by the mode
     * 7 move step.
     */
    float pinchSize, pinchScreenX, pinchScreenY, pinchViewScale, pinchViewRot, pinchViewTx, pinchViewTy;

    final GestureDetector gd;
    /**
     * dispMat maps image pixels to view pixels and invMat maps back. Only fit() writes them.
     */
    final Matrix dispMat = new Matrix(), invMat = new Matrix();
    /**
     * Scratch point reused by toImg. The result is copied into a new array, so callers may keep
     * it.
     */
    final float[] tmpPt = new float[2];
    /**
     * Base bitmap paint. basePaint copies it and adds the colour filter, so this paint itself
     * never carries one.
     */
    final Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint ov = new Paint();
    final Paint ln = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public EditorView(Context c) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        // BlurMaskFilter, used here for neon strokes, glow text and neon frames, is not drawn
        // under hardware acceleration before API 28. Older devices therefore render this view in
        // software.
        if (android.os.Build.VERSION.SDK_INT < 28) setLayerType(LAYER_TYPE_SOFTWARE, null);
        gd = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Long press is ignored while drawing, while placing shapes, and during any
                // two-finger pinch.
                if (tool == T_DRAW || tool == T_SHAPE || mode == 5 || mode == 7) return;
                float[] p = toImg(e.getX(), e.getY());
                TextItem t = hitText(p[0], p[1]);
                // Text is tested before stickers, so text wins where both overlap. mode and the
                // drag target are cleared so the listener's action is not followed by a drag.
                if (t != null && tl != null) { mode = 0; dragText = null; tl.onLong(t); return; }
                Sticker s = hitSticker(p[0], p[1]);
                if (s != null && sl != null) { mode = 0; dragSticker = null; sl.onLong(s); }
            }
        });
    }

    /**
     * Every edit that should reach the host goes through here. onChange may be null.
     */
    public void changed() { invalidate(); if (onChange != null) onChange.run(); }
    public boolean canUndo() { return !history.isEmpty(); }
    public boolean canRedo() { return !redoList.isEmpty(); }
    /**
     * Pushing a new item clears redoList, because redoing an old branch after a new edit would
     * reorder the layers.
     */
    public void pushHistory(Object o) { history.add(o); redoList.clear(); changed(); }
    /**
     * Takes the newest history entry, moves it to redoList and drops it from whichever item list
     * holds it. Removing from a list that lacks it leaves that list unchanged.
     */
    public void undo() {
        if (history.isEmpty()) return;
        Object o = history.remove(history.size() - 1);
        redoList.add(o);
        strokes.remove(o); shapes.remove(o); stickers.remove(o); texts.remove(o);
        changed();
    }
    /**
     * Mirrors undo: the item returns to history and is appended to the list matching its runtime
     * type, so it goes back on top.
     */
    public void redo() {
        if (redoList.isEmpty()) return;
        Object o = redoList.remove(redoList.size() - 1);
        history.add(o);
        if (o instanceof Stroke) strokes.add((Stroke) o);
        else if (o instanceof ShapeItem) shapes.add((ShapeItem) o);
        else if (o instanceof Sticker) stickers.add((Sticker) o);
        else if (o instanceof TextItem) texts.add((TextItem) o);
        changed();
    }

    /**
     * b must be non-null. The crop is reset to the full image, the mosaic bitmap is rebuilt from
     * the new pixels, and the user zoom/pan/rotate is cleared.
     */
    public void setBitmap(Bitmap b) { bmp = b; crop.set(0, 0, b.getWidth(), b.getHeight()); buildPixelBitmap(); resetView(); invalidate(); }
    public void setFilter(android.graphics.ColorMatrix cm) { presetFilter = cm; invalidate(); }
    public void resetView() { vScale = 1f; vRot = 0f; vTx = vTy = 0; changed(); }
    /**
     * Small tolerances (2% zoom, half a degree, 2 px pan) count as untransformed. This decides
     * whether one finger on empty space pans the view.
     */
    public boolean isTransformed() { return Math.abs(vScale - 1f) > 0.02f || Math.abs(vRot) > 0.5f || Math.abs(vTx) > 2 || Math.abs(vTy) > 2; }
    /**
     * Entering the crop tool clears the user transform. The crop overlay uses viewRect, which
     * knows only the fit scale and offsets, so it would not line up with a zoomed or rotated
     * photo.
     */
    public void setTool(int t) { tool = t; if (t == T_CROP) resetView(); invalidate(); }
    public void resetAdjustments() { adjBright = adjContrast = adjSat = adjWarm = adjTint = adjVignette = adjFade = 0; rotFine = 0; flipH = flipV = false; changed(); }

    /**
     * Sets the largest centred crop of the given ratio, or only redraws when the ratio is free or
     * no bitmap is set. For example, on 4000×3000 with a = 1: ch = 4000 > 3000, so ch = 3000 and
     * cw = 3000, giving crop (500, 0, 3500, 3000).
     */
    public void setAspect(float a) {
        aspect = a;
        if (a <= 0 || bmp == null) { invalidate(); return; }
        float W = bmp.getWidth(), H = bmp.getHeight();
        float cw = W, ch = W / a;
        if (ch > H) { ch = H; cw = H * a; }
        float x = (W - cw) / 2, y = (H - ch) / 2;
        crop.set(x, y, x + cw, y + ch);
        invalidate();
    }

    public void rotate90() { rotateBy(90); }
    /**
     * Bakes the whole scene (adjustments, filter, overlays, frame) into pixels with flatten, then
     * rotates that bitmap. Every overlay list, the history, the filter, the frame, the aspect and
     * the adjustments are reset, because they are now part of the pixels.
     */
    public void rotateBy(int deg) {
        Bitmap b = flatten();
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postRotate(deg);
        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        strokes.clear(); shapes.clear(); stickers.clear(); texts.clear();
        history.clear(); redoList.clear(); presetFilter = null; frameKind = F_NONE;
        aspect = 0f;
        resetAdjustments();
        setBitmap(r); changed();
    }

    // ===== Coordinate mapping =====
    public float[] toImg(float sx, float sy) {
        // Calls fit() first, so the inverse matrix reflects the current size and transform even
        // before the first draw.
        fit(); tmpPt[0] = sx; tmpPt[1] = sy; invMat.mapPoints(tmpPt); return new float[]{tmpPt[0], tmpPt[1]};
    }
    /**
     * Does nothing until a bitmap and a laid-out size exist. For example, a 1080×1920 view at dp
     * 2.75 (pad 44) with a 4000×3000 bitmap gives scale = min(992/4000, 1832/3000) = 0.248,
     * offsetX = 44 and offsetY = (1920 − 744)/2 = 588.
     */
    public void fit() {
        if (bmp == null || getWidth() <= 0 || getHeight() <= 0) return;
        float pad = 16 * dp;
        // The 0.01 floor keeps the scale positive when the view is smaller than twice the padding.
        scale = Math.max(0.01f, Math.min((getWidth() - 2 * pad) / bmp.getWidth(), (getHeight() - 2 * pad) / bmp.getHeight()));
        offsetX = (getWidth() - bmp.getWidth() * scale) / 2f;
        offsetY = (getHeight() - bmp.getHeight() * scale) / 2f;
        dispMat.reset();
        dispMat.postScale(scale, scale);
        dispMat.postTranslate(offsetX, offsetY);
        float cx = getWidth()/2f, cy = getHeight()/2f;
        // The user transform comes after the fit: rotation and zoom pivot on the view centre, and
        // the pan is added last in screen pixels. The pinch math in onTouchEvent assumes this
        // order.
        if (vRot != 0) dispMat.postRotate(vRot, cx, cy);
        if (vScale != 1f) dispMat.postScale(vScale, vScale, cx, cy);
        if (vTx != 0 || vTy != 0) dispMat.postTranslate(vTx, vTy);
        dispMat.invert(invMat);
    }
    /**
     * Maps an image rect to view pixels using only the fit scale and offsets, ignoring the user
     * transform. Callers use it only while that transform is reset, as in the crop tool.
     */
    public RectF viewRect(RectF r) { return new RectF(offsetX + r.left*scale, offsetY + r.top*scale, offsetX + r.right*scale, offsetY + r.bottom*scale); }

    // ===== Rendering =====
    @Override public void onDraw(Canvas canvas) { if (bmp == null) return; fit(); canvas.drawColor(Color.BLACK);
        // On-screen pixels per image pixel. Dividing by it keeps outlines and dashes the same
        // screen size at any zoom, e.g. 2·dp/ds.
        float ds = Math.max(0.01f, scale * vScale);
        canvas.save(); canvas.concat(dispMat);
        // Later drawing in this block is clipped to the bitmap, so overlays dragged past the edge
        // are cut off exactly as render would cut them.
        canvas.clipRect(0, 0, bmp.getWidth(), bmp.getHeight());   // clip everything to the photo bounds
        drawScene(canvas);
        // A dashed outline around the sticker being dragged, built from its unscaled rectangle and
        // mapped through its own matrix so it follows its scale and rotation.
        if (dragSticker != null) { Matrix bm = stickerMatrix(dragSticker); float w = dragSticker.bmp.getWidth(), h = dragSticker.bmp.getHeight();
            android.graphics.RectF br = new android.graphics.RectF(0,0,w,h); android.graphics.Path outline = new android.graphics.Path(); outline.addRect(br, android.graphics.Path.Direction.CW); outline.transform(bm);
            // The text selection box is drawn in the text's rotated frame, padded by 8×6 screen
            // pixels around its measured bounds.
            android.graphics.Paint dash = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG); dash.setStyle(android.graphics.Paint.Style.STROKE); dash.setColor(0xFFFFFFFF); dash.setStrokeWidth(2*dp/ds); dash.setPathEffect(new android.graphics.DashPathEffect(new float[]{8*dp/ds,6*dp/ds},0)); canvas.drawPath(outline,dash); }        if (dragText != null) { canvas.save(); canvas.rotate(dragText.rot, dragText.x, dragText.y);
            RectF br = bounds(dragText); float p=8/ds, pv=6/ds; br.inset(-p,-pv);
            // Outside the crop tool, the parts outside the crop are darkened in image space, so
            // the shading follows zoom and rotation.
            android.graphics.Paint dash = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG); dash.setStyle(android.graphics.Paint.Style.STROKE); dash.setColor(0xAAFFFFFF); dash.setStrokeWidth(1.5f*dp/ds); dash.setPathEffect(new android.graphics.DashPathEffect(new float[]{6*dp/ds,5*dp/ds},0)); canvas.drawRect(br,dash); canvas.restore(); }        if (tool != T_CROP) { ov.setColor(0xCC000000);                                  // dim outside crop when in edit tools
            canvas.drawRect(0, 0, bmp.getWidth(), crop.top, ov);
            canvas.drawRect(0, crop.bottom, bmp.getWidth(), bmp.getHeight(), ov);
            canvas.drawRect(0, crop.top, crop.left, crop.bottom, ov);
            canvas.drawRect(crop.right, crop.top, bmp.getWidth(), crop.bottom, ov);
        }
        // Back to plain view coordinates for the crop overlay, which must not be clipped or
        // transformed.
        canvas.restore();
        // Crop overlay (in view coords) only when crop tool active.
        if (tool != T_CROP) return;
        RectF cr = viewRect(crop);
        float iw = bmp.getWidth() * scale, ih = bmp.getHeight() * scale;
        // The fitted photo rectangle in view pixels. The shading around the crop is limited to it,
        // so the padding stays black.
        RectF iv = new RectF(offsetX, offsetY, offsetX + iw, offsetY + ih);
        ov.setColor(0xAA000000);
        canvas.drawRect(iv.left, iv.top, iv.right, cr.top, ov);
        canvas.drawRect(iv.left, cr.bottom, iv.right, iv.bottom, ov);
        canvas.drawRect(iv.left, cr.top, cr.left, cr.bottom, ov);
        canvas.drawRect(cr.right, cr.top, iv.right, cr.bottom, ov);
        ln.setStyle(Paint.Style.STROKE); ln.setColor(Color.WHITE); ln.setStrokeWidth(2 * dp);
        canvas.drawRect(cr, ln);
        ln.setStrokeWidth(0.7f * dp); ln.setColor(0x88FFFFFF);
        // Rule-of-thirds guides: two vertical and two horizontal lines at 1/3 and 2/3 of the crop.
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(cr.left + cr.width() * i / 3, cr.top, cr.left + cr.width() * i / 3, cr.bottom, ln);
            canvas.drawLine(cr.left, cr.top + cr.height() * i / 3, cr.right, cr.top + cr.height() * i / 3, ln);
        }
        ln.setStyle(Paint.Style.FILL); ln.setColor(Color.WHITE);
        // Corner order top-left, top-right, bottom-right, bottom-left. hitHandle and the (handle +
        // 2) % 4 opposite-corner lookup in ACTION_DOWN depend on it.
        float[] hx = { cr.left, cr.right, cr.right, cr.left }, hy = { cr.top, cr.top, cr.bottom, cr.bottom };
        for (int i = 0; i < 4; i++) canvas.drawCircle(hx[i], hy[i], 7 * dp, ln);
    }

    /**
     * Draws in image pixels in a fixed order: photo, fade, vignette, stickers, strokes and shapes,
     * text, frame. Only the photo gets the fine rotation and flips, so overlays stay where the
     * user placed them.
     */
    public void drawScene(Canvas c) {
        float W = bmp.getWidth(), H = bmp.getHeight();
        c.save();
        if (rotFine != 0 || flipH || flipV) { c.translate(W/2, H/2);
            // The photo is enlarged along with the tilt so the rotated image covers more of the
            // canvas corners.
            if (rotFine != 0) { float k = tiltScale(); c.rotate(rotFine); c.scale(k, k); }
            c.scale(flipH ? -1 : 1, flipV ? -1 : 1); c.translate(-W/2, -H/2); }
        c.drawBitmap(bmp, 0, 0, basePaint());
        c.restore();
        // A flat veil of a fixed colour over the whole image. Its alpha equals adjFade, capped at
        // 180.
        if (adjFade > 0) { android.graphics.Paint fp = new android.graphics.Paint(); fp.setColor(Math.min(180, adjFade) << 24 | 0xFFF8EE); c.drawRect(0, 0, W, H, fp); }
        // The radial darkening starts clear at 32% of the radius (0.68 × the longer side) and
        // reaches alpha min(235, round(adjVignette × 2.25)) at the edge. For example, adjVignette
        // 100 gives alpha 225.
        if (adjVignette > 0) { android.graphics.Paint vp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG); int a = Math.min(235, Math.round(adjVignette * 2.25f)); vp.setShader(new android.graphics.RadialGradient(W/2, H/2, Math.max(W,H)*0.68f, new int[]{0x00000000, a<<24}, new float[]{0.32f, 1f}, android.graphics.Shader.TileMode.CLAMP)); c.drawRect(0, 0, W, H, vp); }
        for (Sticker s : stickers) c.drawBitmap(s.bmp, stickerMatrix(s), sp);
        drawStrokesAndShapes(c, W, H);
        for (TextItem t : texts) drawText(c, t);
        drawFrame(c, crop);
    }

    /** The enlargement that goes with the fine rotation (see drawScene). */
    float tiltScale() { return 1f + (float)Math.abs(Math.sin(Math.toRadians(rotFine))) * 0.32f; }

    /**
     * Builds a fresh paint each call, with the preset filter first, then saturation, then a
     * combined contrast/brightness/warmth/tint matrix. For example, contrast 20, bright 10 and
     * warm 10 give t = 1.2 and o = −25.6 + 18 = −7.6; red gets an extra +6 and blue −6.
     */
    public Paint basePaint() {
        Paint p = new Paint(bp);
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        if (presetFilter != null) cm.postConcat(presetFilter);
        if (adjSat != 0) { android.graphics.ColorMatrix s = new android.graphics.ColorMatrix(); s.setSaturation(Math.max(0f, 1f + adjSat / 100f)); cm.postConcat(s); }
        if (adjContrast != 0 || adjBright != 0 || adjWarm != 0 || adjTint != 0) {
            // The 128·(1 − t) term pivots contrast around mid grey, so a value of 128 keeps 128 at
            // any contrast.
            float t = 1f + adjContrast / 100f, o = 128f * (1f - t) + adjBright * 1.8f;
            cm.postConcat(new android.graphics.ColorMatrix(new float[]{
                    t,0,0,0, o + adjWarm*0.6f,
                    0,t,0,0, o + adjTint*0.45f,
                    0,0,t,0, o - adjWarm*0.6f,
                    0,0,0,1, 0 }));
        }
        p.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
        return p;
    }

    /**
     * Downsampled with filtering to about 1/28 size (at least 12 px a side), then upscaled without
     * filtering, so each source pixel becomes a flat block. For example, 2800×2100 gives 100×75,
     * which is 28-pixel blocks.
     */
    public void buildPixelBitmap() {
        if (bmp == null) return;
        int sw = Math.max(12, bmp.getWidth() / 28), sh = Math.max(12, bmp.getHeight() / 28);
        Bitmap small = Bitmap.createScaledBitmap(bmp, sw, sh, true);
        pixelBmp = Bitmap.createScaledBitmap(small, bmp.getWidth(), bmp.getHeight(), false);
    }
    /**
     * b is scratch space that strokePaint fills with the path bounds to span the gradient.
     */
    public static class Stroke { int brush, color, color2; boolean grad; float width; final Path path = new Path(); final RectF b = new RectF(); }
    public void drawStrokesAndShapes(Canvas c, float w, float h) {
        if (strokes.isEmpty() && shapes.isEmpty()) return;
        // An offscreen layer the size of the image. The eraser's CLEAR mode wipes earlier strokes
        // and shapes inside this layer but leaves the photo and stickers below intact.
        int layer = c.saveLayer(0, 0, w, h, null);
        // Walks history rather than the lists, so strokes and shapes interleave in creation order.
        for (Object o : history) {
            if (o instanceof Stroke) { Stroke s = (Stroke)o; c.drawPath(s.path, strokePaint(s));
                // Neon strokes get a thin white core at 35% width over the blurred coloured
                // stroke.
                if (s.brush == B_NEON) { Paint core = new Paint(Paint.ANTI_ALIAS_FLAG); core.setStyle(Paint.Style.STROKE); core.setStrokeCap(Paint.Cap.ROUND); core.setStrokeJoin(Paint.Join.ROUND); core.setStrokeWidth(s.width * 0.35f); core.setColor(Color.WHITE); c.drawPath(s.path, core); } }
            else if (o instanceof ShapeItem) drawShape(c, (ShapeItem)o);
        }
        // The stroke still under the finger is not yet in history, so it is drawn separately on
        // top.
        if (curStroke != null && !history.contains(curStroke)) c.drawPath(curStroke.path, strokePaint(curStroke));
        if (curShape != null && !history.contains(curShape)) drawShape(c, curShape);
        c.restoreToCount(layer);
    }

    public Paint strokePaint(Stroke s) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(s.width); p.setColor(s.color);
        // The gradient runs corner to corner across the path bounds. The +1 minimum keeps its
        // length non-zero for perfectly horizontal or vertical strokes.
        if (s.grad && s.brush != B_ERASER && s.brush != B_PIXEL) { RectF b = s.b; s.path.computeBounds(b, true);
            float x1 = b.left, y1 = b.top, x2 = Math.max(b.right, x1+1), y2 = Math.max(b.bottom, y1+1);
            p.setShader(new LinearGradient(x1, y1, x2, y2, s.color, s.color2, Shader.TileMode.CLAMP)); }
        switch (s.brush) {
            // Marker is translucent (alpha 110 of 255) with square caps.
            case B_MARKER: p.setAlpha(110); p.setStrokeCap(Paint.Cap.SQUARE); break;
            case B_NEON: p.setMaskFilter(new android.graphics.BlurMaskFilter(Math.max(1f, s.width * 0.9f), android.graphics.BlurMaskFilter.Blur.NORMAL)); break;
            case B_DASH: p.setPathEffect(new android.graphics.DashPathEffect(new float[]{s.width*2.2f, s.width*1.6f}, 0)); break;
            // The mosaic shader uses the same flip, tilt enlargement, rotation and colour filter
            // as the photo in drawScene, so the painted blocks line up with the image beneath.
            case B_PIXEL: if (pixelBmp != null) { BitmapShader ps = new BitmapShader(pixelBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // The blocks take the photo's flip, fine rotation and colour filter, as drawScene draws it.
                float cx = bmp.getWidth() / 2f, cy = bmp.getHeight() / 2f, k = tiltScale();
                Matrix m = new Matrix(); m.setScale(flipH ? -k : k, flipV ? -k : k, cx, cy); m.postRotate(rotFine, cx, cy); ps.setLocalMatrix(m);
                p.setShader(ps); p.setColorFilter(basePaint().getColorFilter()); } break;
            // CLEAR mode with an opaque colour and no shader, so the path punches a fully
            // transparent hole in the stroke layer.
            case B_ERASER: p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); p.setShader(null); p.setColor(0xFF000000); break;
        }
        return p;
    }

    /**
     * Draws in image coordinates, rotated by t.rot about the text centre (x, y). Multi-line text
     * is centred horizontally and vertically on that point.
     */
    public static void drawText(Canvas c, TextItem t) {
        c.save(); c.rotate(t.rot, t.x, t.y);
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG); tp.setTextAlign(Paint.Align.CENTER); tp.setTextSize(t.size);
        tp.setTypeface(fontOf(t.fontIdx));
        // The first line's centre is raised by half the block. For example, 3 lines at size 100
        // give lh = 118, so startY = y − 118.
        String[] lines = t.s.split("\n"); float lh = lineH(t); float startY = t.y - ((lines.length - 1) * lh) / 2f;
        // Shifting by half of ascent + descent centres the glyphs on each line's centre instead of
        // sitting them on it.
        Paint.FontMetrics fm = tp.getFontMetrics(); float baseline = startY - (fm.ascent + fm.descent) / 2f;
        float maxW = 0; for (String ln : lines) maxW = Math.max(maxW, tp.measureText(ln));
        float blockH = lines.length * lh;
        // bgStyle 1 puts a translucent black rounded box behind the text, and 2 puts one in the
        // text colour. The box pads 42% of the size sideways and 18% vertically.
        if (t.bgStyle == 1 || t.bgStyle == 2) {
            Paint bgp = new Paint(Paint.ANTI_ALIAS_FLAG); bgp.setColor(t.bgStyle == 1 ? 0xB8000000 : t.color);
            RectF br = new RectF(t.x - maxW/2 - t.size*0.42f, t.y - blockH/2 - t.size*0.18f, t.x + maxW/2 + t.size*0.42f, t.y + blockH/2 + t.size*0.18f);
            c.drawRoundRect(br, t.size*0.32f, t.size*0.32f, bgp);
        }
        // Per line: style 3 is a blurred colour halo under white text, style 2 is contrasting text
        // on the coloured box, style 0 is a black outline then a colour fill, and style 1 is a
        // plain colour fill.
        for (int i = 0; i < lines.length; i++) {
            float y = baseline + i * lh;
            if (t.bgStyle == 3) { Paint glow = new Paint(tp); glow.setColor(t.color); glow.setMaskFilter(new android.graphics.BlurMaskFilter(Math.max(2f, t.size * 0.45f), android.graphics.BlurMaskFilter.Blur.NORMAL)); c.drawText(lines[i], t.x, y, glow); tp.setStyle(Paint.Style.FILL); tp.setColor(Color.WHITE); c.drawText(lines[i], t.x, y, tp); }
            else if (t.bgStyle == 2) { tp.setStyle(Paint.Style.FILL); tp.setColor(UI.lum(t.color) > 0.55 ? 0xFF111111 : Color.WHITE); c.drawText(lines[i], t.x, y, tp); }
            else {
                if (t.bgStyle == 0) { tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(t.size * 0.14f); tp.setStrokeJoin(Paint.Join.ROUND); tp.setColor(0xFF000000); c.drawText(lines[i], t.x, y, tp); }
                tp.setStyle(Paint.Style.FILL); tp.setColor(t.color); c.drawText(lines[i], t.x, y, tp);
            } }
        c.restore();
    }
    static final int F_NONE=0, F_WHITE=1, F_POLAROID=2, F_CINEMA=3, F_NEON=4, F_CIRCLE=5;
    /**
     * Drawn against the crop rectangle, so the frame lies along the edges that render exports.
     * Sizes scale with the crop's shorter side T.
     */
    public void drawFrame(Canvas c, RectF r) {
        if (frameKind == F_NONE) return;
        float T = Math.min(r.width(), r.height()); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The stroke is centred on the crop edge, so only half of it (0.035·T) lies inside the
        // area render keeps.
        if (frameKind == F_WHITE) { p.setStyle(Paint.Style.STROKE); p.setColor(0xFFFFFFFF); p.setStrokeWidth(T * 0.035f * 2); c.drawRect(r, p); }
        else if (frameKind == F_POLAROID) { float bar = T * 0.045f, bot = T * 0.14f; p.setStyle(Paint.Style.FILL); p.setColor(0xFFFAFAFA);
            c.drawRect(r.left, r.top, r.right, r.top + bar, p); c.drawRect(r.left, r.top, r.left + bar, r.bottom, p); c.drawRect(r.right - bar, r.top, r.right, r.bottom, p); c.drawRect(r.left, r.bottom - bot, r.right, r.bottom, p); }
        else if (frameKind == F_CINEMA) { float bh = r.height() * 0.105f; p.setStyle(Paint.Style.FILL); p.setColor(0xFF000000); c.drawRect(r.left, r.top, r.right, r.top + bh, p); c.drawRect(r.left, r.bottom - bh, r.right, r.bottom, p); }
        else if (frameKind == F_NEON) { float g = T * 0.022f; p.setStyle(Paint.Style.STROKE); p.setColor(color); p.setStrokeWidth(g); p.setMaskFilter(new android.graphics.BlurMaskFilter(Math.max(2f, g * 1.6f), android.graphics.BlurMaskFilter.Blur.NORMAL)); RectF gr = new RectF(r); gr.inset(g * 1.5f, g * 1.5f); c.drawRect(gr, p); p.setMaskFilter(null); p.setColor(0xFFFFFFFF); p.setStrokeWidth(g * 0.35f); c.drawRect(gr, p); }
        else if (frameKind == F_CIRCLE) { android.graphics.Path path = new android.graphics.Path(); path.addRect(r, android.graphics.Path.Direction.CW); android.graphics.Path hole = new android.graphics.Path(); hole.addCircle(r.centerX(), r.centerY(), T * 0.48f, android.graphics.Path.Direction.CCW); path.op(hole, android.graphics.Path.Op.DIFFERENCE); p.setStyle(Paint.Style.FILL); p.setColor(0xFF000000); c.drawPath(path, p); }
    }

    // ===== Stickers =====
    public static class Sticker { Bitmap bmp; float x, y, rot, scale = 1f; }
    /**
     * Moves the bitmap's centre to the origin, scales, rotates, then places it at (x, y). Drawing,
     * hit testing and the drag outline all use this matrix.
     */
    public static Matrix stickerMatrix(Sticker s) { Matrix m = new Matrix(); m.postTranslate(-s.bmp.getWidth()/2f, -s.bmp.getHeight()/2f); m.postScale(s.scale, s.scale); m.postRotate(s.rot); m.postTranslate(s.x, s.y); return m; }
    /**
     * Searches topmost first. The touch point is mapped into the sticker's own pixel space and
     * tested with a margin of 12 screen pixels, converted through both the view zoom and the
     * sticker scale.
     */
    public Sticker hitSticker(float px, float py) { float ds = Math.max(0.01f, scale * vScale);
        for (int i = stickers.size() - 1; i >= 0; i--) { Sticker s = stickers.get(i); Matrix am = stickerMatrix(s); Matrix inv = new Matrix();
            if (am.invert(inv)) { float[] pt = {px,py}; inv.mapPoints(pt); float pad = 12f / ds / Math.max(0.01f, s.scale); if (pt[0] >= -pad && pt[1] >= -pad && pt[0] <= s.bmp.getWidth()+pad && pt[1] <= s.bmp.getHeight()+pad) return s; } }
        return null; }
    /**
     * New stickers start centred on the crop, at 38% of the crop width, and are pushed to history
     * so undo removes them.
     */
    public Sticker addSticker(Bitmap b) { Sticker s = new Sticker(); s.bmp = b; s.scale = (crop.width() * 0.38f) / Math.max(1, b.getWidth()); s.x = crop.centerX(); s.y = crop.centerY(); stickers.add(s); pushHistory(s); return s; }
    public Sticker addEmojiSticker(String emoji) {
        // The emoji is drawn once into a 192-pixel square bitmap and then treated as an ordinary
        // sticker, initially 20% of the crop width.
        int n = 192; Bitmap b = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(n * 0.74f); p.setTextAlign(Paint.Align.CENTER); p.setColor(Color.WHITE);
        Paint.FontMetrics fm = p.getFontMetrics(); float baseline = n / 2f - (fm.ascent + fm.descent) / 2f; c.drawText(emoji, n / 2f, baseline, p);
        Sticker s = new Sticker(); s.bmp = b; s.scale = (crop.width() * 0.20f) / n; s.x = crop.centerX(); s.y = crop.centerY(); stickers.add(s); pushHistory(s); return s;
    }
    /**
     * Moving the sticker to the end of the list makes it drawn last and hit first. Its place in
     * history is unchanged.
     */
    public void toFront(Sticker s) { if (stickers.remove(s)) stickers.add(s); invalidate(); }

    // ===== Shapes =====
    public static class ShapeItem { int kind, color; float x1, y1, x2, y2, width; }
    public static void drawShape(Canvas c, ShapeItem sh) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(sh.color); p.setStrokeWidth(sh.width); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        // The two points are normalised into a box, so boxes and ovals draw the same whichever way
        // the finger moved.
        float L = Math.min(sh.x1, sh.x2), T = Math.min(sh.y1, sh.y2), R = Math.max(sh.x1, sh.x2), B = Math.max(sh.y1, sh.y2);
        switch (sh.kind) {
            case S_RECT: p.setStyle(Paint.Style.STROKE); c.drawRect(L, T, R, B, p); break;
            case S_FILLRECT: p.setStyle(Paint.Style.FILL); c.drawRect(L, T, R, B, p); break;
            case S_CIRCLE: p.setStyle(Paint.Style.STROKE); c.drawOval(new RectF(L, T, R, B), p); break;
            case S_LINE: p.setStyle(Paint.Style.STROKE); c.drawLine(sh.x1, sh.y1, sh.x2, sh.y2, p); break;
            case S_ARROW:
                p.setStyle(Paint.Style.STROKE); c.drawLine(sh.x1, sh.y1, sh.x2, sh.y2, p);
                // Two barbs at ±30° back from the tip, of length max(18, 3.4 × width) image
                // pixels.
                double ang = Math.atan2(sh.y2 - sh.y1, sh.x2 - sh.x1); float head = Math.max(18f, sh.width * 3.4f);
                c.drawLine(sh.x2, sh.y2, sh.x2 - (float)(head * Math.cos(ang - Math.PI/6)), sh.y2 - (float)(head * Math.sin(ang - Math.PI/6)), p);
                c.drawLine(sh.x2, sh.y2, sh.x2 - (float)(head * Math.cos(ang + Math.PI/6)), sh.y2 - (float)(head * Math.sin(ang + Math.PI/6)), p);
                break;
        }
    }

    // ===== Text =====
    public static class TextItem { String s; int color, bgStyle = 1, fontIdx = 0; float rot, x, y, size; }
    /**
     * Unknown indices fall back to the bold default font.
     */
    public static Typeface fontOf(int i) { switch (i) { case 1: return Typeface.create(Typeface.SERIF, Typeface.BOLD); case 2: return Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); case 3: return Typeface.create("cursive", Typeface.BOLD); default: return Typeface.DEFAULT_BOLD; } }
    public TextItem addText(String s, int color, float size, int bgStyle, int fontIdx) { TextItem t = new TextItem(); t.s = s; t.color = color; t.size = size; t.bgStyle = bgStyle; t.fontIdx = fontIdx; t.x = crop.centerX(); t.y = crop.centerY(); texts.add(t); pushHistory(t); return t; }

    // ===== Hit testing =====
    public static RectF bounds(TextItem t) { Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(t.size); p.setTypeface(fontOf(t.fontIdx)); float w = 0; String[] lines = t.s.split("\n"); for (String ln : lines) w = Math.max(w, p.measureText(ln)); float h = lineH(t) * Math.max(1, lines.length); return new RectF(t.x - w/2, t.y - h/2, t.x + w/2, t.y + h/2); }
    public static float lineH(TextItem t) { return t.size * 1.18f; }
    /**
     * Topmost first. The touch point is rotated back by −rot about the text centre and tested
     * against the box, grown by 16 screen pixels converted through the zoom.
     */
    public TextItem hitText(float px, float py) { float ds = Math.max(0.01f, scale * vScale);
        for (int i = texts.size() - 1; i >= 0; i--) { TextItem t = texts.get(i); float[] pt = {px, py}; if (t.rot != 0) { Matrix m = new Matrix(); m.setRotate(-t.rot, t.x, t.y); m.mapPoints(pt); } RectF r = bounds(t); float p = -16/ds, pv = -16/ds; r.inset(p, pv); if (r.contains(pt[0], pt[1])) return t; } return null; }

    // ===== Interaction =====

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (bmp == null) return false;
        // Every event goes to the gesture detector so it can time long presses. Its handler may
        // reset mode and the drag targets before this method continues.
        gd.onTouchEvent(e);
        float sx = e.getX(), sy = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] pn = toImg(sx, sy);
                // Brush and shape widths scale with image width. For example, a 3600-pixel-wide
                // photo gives 4, and very small photos are floored at 0.6.
                float bsize = Math.max(0.6f, bmp.getWidth()/900f);
                // The tiny extra segment makes a tap without movement leave a visible round dot.
                // Marker, pixel and eraser strokes are widened by fixed factors.
                if (tool == T_DRAW) { curStroke = new Stroke(); curStroke.brush = brush; curStroke.color = color; curStroke.color2 = color2; curStroke.grad = grad; curStroke.width = brushW * bsize * (brush==B_MARKER?2.2f : brush==B_PIXEL?2.6f : brush==B_ERASER?1.8f : 1f); curStroke.path.moveTo(pn[0], pn[1]); curStroke.path.lineTo(pn[0]+0.01f, pn[1]+0.01f); strokes.add(curStroke); lastX = pn[0]; lastY = pn[1]; mode = 4; invalidate(); return true; }
                if (tool == T_SHAPE) { curShape = new ShapeItem(); curShape.kind = shapeKind; curShape.color = color; curShape.width = brushW * bsize; curShape.x1 = pn[0]; curShape.y1 = pn[1]; curShape.x2 = pn[0]; curShape.y2 = pn[1]; shapes.add(curShape); mode = 9; invalidate(); return true; }
                // Outside the drawing tools, a touch first tries to grab text, then a sticker. The
                // grab offset keeps the item from jumping to the finger.
                dragSticker = null; dragText = hitText(pn[0], pn[1]);                 if (dragText != null) {                    mode = 3; grabDx = dragText.x - pn[0]; grabDy = dragText.y - pn[1]; invalidate(); return true;                 }                 dragSticker = hitSticker(pn[0], pn[1]);
                if (dragSticker != null) { mode = 6; grabDx = dragSticker.x - pn[0]; grabDy = dragSticker.y - pn[1]; invalidate(); return true; }                if (tool != T_CROP) {
                    // On empty space, one finger pans only when the view is zoomed, rotated or
                    // moved; otherwise the touch does nothing.
                    if (isTransformed()) { mode = 8; panSx = sx; panSy = sy; panStartTx = vTx; panStartTy = vTy; return true; }
                    mode = 0; return true;
                }
                // In the crop tool, corner handles take priority over moving the whole crop by
                // touching inside it.
                handle = hitHandle(sx, sy);
                if (handle >= 0) {
                    float[] cx = { crop.left, crop.right, crop.right, crop.left };
                    float[] cy = { crop.top, crop.top, crop.bottom, crop.bottom };
                    // The corner diagonally opposite the grabbed one stays fixed while the grabbed
                    // corner follows the finger.
                    int opp = (handle + 2) % 4; anchorX = cx[opp]; anchorY = cy[opp]; mode = 2; return true;
                }
                if (viewRect(crop).contains(sx, sy)) { mode = 1; lastX = pn[0]; lastY = pn[1]; return true; }
                mode = 0; return true;
            }
            // A second finger cancels an unfinished stroke or shape, which was never pushed to
            // history, and starts a pinch.
            case MotionEvent.ACTION_POINTER_DOWN: if (e.getPointerCount() == 2) { if (mode == 4 && curStroke != null) { strokes.remove(curStroke); curStroke = null; } if (mode == 9 && curShape != null) { shapes.remove(curShape); curShape = null; } startPinch(e); } return true;
            // Lifting one finger ends a pinch. Further moves do nothing until a new touch starts a
            // gesture.
            case MotionEvent.ACTION_POINTER_UP: if (mode == 5 || mode == 7) mode = 0; return true;
            case MotionEvent.ACTION_MOVE: {
                // Each move adds a quadratic curve through the previous point to the midpoint,
                // smoothing the line between touch samples.
                if (mode == 4 && curStroke != null) { float[] pn = toImg(sx, sy);                     float mx = (pn[0] + lastX) / 2, my = (pn[1] + lastY) / 2;                     curStroke.path.quadTo(lastX, lastY, mx, my); lastX = pn[0]; lastY = pn[1]; invalidate(); }
                else if (mode == 9 && curShape != null) { float[] pn = toImg(sx, sy); curShape.x2 = pn[0]; curShape.y2 = pn[1]; invalidate(); }
                else if (mode == 5 && e.getPointerCount() >= 2) { float x0 = e.getX(0), y0 = e.getY(0), x1 = e.getX(1), y1 = e.getY(1);
                    float d = (float) Math.hypot(x1 - x0, y1 - y0), ang = (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
                    // The scale ratio compares to the starting distance; the 1-pixel floor avoids
                    // dividing by zero when both fingers start together.
                    float ratio = d / Math.max(1f, pinchDist); float[] me = toImg((x0+x1)/2f, (y0+y1)/2f);
                    if (dragSticker != null) { dragSticker.scale = clamp(pinchScale * ratio, 0.02f, 40f);                         dragSticker.rot = snapAngle(pinchRot + (ang - pinchAngle)); dragSticker.x = pinchItemX + me[0] - pinchMidX; dragSticker.y = pinchItemY + me[1] - pinchMidY; }
                    else if (dragText != null) { dragText.size = clamp(pinchSize * ratio, bmp.getWidth() * 0.015f, bmp.getWidth() * 0.6f); dragText.rot = snapAngle(pinchRot + (ang - pinchAngle)); dragText.x = pinchItemX + me[0] - pinchMidX; dragText.y = pinchItemY + me[1] - pinchMidY; }
                    invalidate(); }
                else if (mode == 7 && e.getPointerCount() >= 2) {
                    float x0 = e.getX(0), y0 = e.getY(0), x1 = e.getX(1), y1 = e.getY(1);
                    float d = (float) Math.hypot(x1 - x0, y1 - y0);
                    float ang = (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
                    float mxv = (x0 + x1) / 2f, myv = (y0 + y1) / 2f;
                    // View zoom is kept between 0.75× and 6×, relative to the zoom when the pinch
                    // began.
                    float nScale = clamp(pinchViewScale * (d / Math.max(1f, pinchDist)), 0.75f, 6f);
                    float nRot = snapAngle(pinchViewRot + (ang - pinchAngle));
                    float cx0 = getWidth()/2f, cy0 = getHeight()/2f;
                    // The starting midpoint relative to the zoom/rotate pivot (the view centre
                    // plus the old pan). It is rotated by the change in angle and scaled by the
                    // change in zoom, then the pan is solved so that same photo point sits under
                    // the current midpoint.
                    float ox = pinchScreenX - cx0 - pinchViewTx, oy = pinchScreenY - cy0 - pinchViewTy;
                    float k = nScale / Math.max(0.01f, pinchViewScale);
                    double r1 = Math.toRadians(nRot - pinchViewRot);
                    float cs = (float)Math.cos(r1), sn = (float)Math.sin(r1);
                    vScale = nScale; vRot = nRot;
                    vTx = (mxv - cx0) - (ox*cs - oy*sn)*k;
                    vTy = (myv - cy0) - (ox*sn + oy*cs)*k;
                    changed();
                }
                else if (mode == 8) { vTx = panStartTx + (sx - panSx); vTy = panStartTy + (sy - panSy); changed(); }
                else if (mode == 3 && dragText != null) { float[] pn = toImg(sx, sy); dragText.x = pn[0] + grabDx; dragText.y = pn[1] + grabDy; invalidate(); }
                else if (mode == 6 && dragSticker != null) { float[] pn = toImg(sx, sy); dragSticker.x = pn[0] + grabDx; dragSticker.y = pn[1] + grabDy; invalidate(); }                else if (mode == 1) { float[] pn = toImg(sx, sy); moveCrop(pn[0] - lastX, pn[1] - lastY); lastX = pn[0]; lastY = pn[1]; invalidate(); }
                else if (mode == 2) { float[] pn = toImg(sx, sy); dragCorner(pn[0], pn[1]); invalidate(); }
                return true;
            }
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                // Only a stroke or shape that survives to the finger lifting becomes an undoable
                // history entry.
                if (mode == 4 && curStroke != null) { pushHistory(curStroke); curStroke = null; }
                if (mode == 9 && curShape != null) { pushHistory(curShape); curShape = null; }
                mode = 0; dragText = null; dragSticker = null; invalidate(); return true;
        }
        return true;
    }
    static final int S_ARROW=0, S_RECT=1, S_FILLRECT=2, S_CIRCLE=3, S_LINE=4;
    static final int B_PEN=0, B_MARKER=1, B_NEON=2, B_DASH=3, B_PIXEL=4, B_ERASER=5;
    static final int T_CROP=0, T_ADJUST=1, T_FILTER=2, T_DRAW=3, T_SHAPE=4, T_TEXT=5, T_STICKER=6, T_PHOTO=7;
    public static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Returns the first corner, in top-left, top-right, bottom-right, bottom-left order, within 30
     * dp of the touch, or −1.
     */
    public int hitHandle(float sx, float sy) {
        RectF cr = viewRect(crop);
        float[] cx = { cr.left, cr.right, cr.right, cr.left }, cy = { cr.top, cr.top, cr.bottom, cr.bottom };
        float r = 30 * dp;
        for (int i = 0; i < 4; i++) if (Math.hypot(sx - cx[i], sy - cy[i]) <= r) return i;
        return -1;
    }

    /**
     * Records the start distance, angle and midpoint. Then it decides between an item pinch (mode
     * 5) and a view pinch (mode 7).
     */
    public void startPinch(MotionEvent e) {
        float x0 = e.getX(0), y0 = e.getY(0), x1 = e.getX(1), y1 = e.getY(1);
        pinchDist = (float) Math.hypot(x1 - x0, y1 - y0);
        pinchAngle = (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
        pinchScreenX = (x0 + x1) / 2f; pinchScreenY = (y0 + y1) / 2f;
        float[] me = toImg(pinchScreenX, pinchScreenY); pinchMidX = me[0]; pinchMidY = me[1];
        // In the drawing tools a second finger neither pinches items nor, below, the view. mode
        // stays as ACTION_POINTER_DOWN left it.
        if (tool == T_DRAW || tool == T_SHAPE) { /* freehand/shape wins, no item pinch */ }
        else {
            // An item already grabbed by the first finger keeps priority. Otherwise the item under
            // the midpoint is picked, text before stickers.
            if (dragSticker == null && dragText == null) {
                dragText = hitText(me[0], me[1]);
                if (dragText == null) dragSticker = hitSticker(pinchMidX, pinchMidY);
            }
            if (dragSticker != null) { pinchScale = dragSticker.scale; pinchRot = dragSticker.rot; pinchItemX = dragSticker.x; pinchItemY = dragSticker.y; mode = 5; return; }
            if (dragText != null) { pinchSize = dragText.size; pinchRot = dragText.rot; pinchItemX = dragText.x; pinchItemY = dragText.y; mode = 5; return; }
        }
        // In the crop tool an empty-space pinch does nothing, so the crop overlay stays aligned.
        if (tool != T_CROP) { dragText = null; dragSticker = null; pinchViewScale = vScale; pinchViewRot = vRot; pinchViewTx = vTx; pinchViewTy = vTy; mode = 7; }
    }

    /**
     * The new corner is clamped to the photo. With an aspect ratio, height follows width and both
     * shrink to fit the room left beyond the anchor. For example, anchor (1000, 500), touch (1600,
     * 900) and aspect 1.5 give w = 600, h = 400.
     */
    public void dragCorner(float tx, float ty) {
        float W = bmp.getWidth(), H = bmp.getHeight();
        tx = clamp(tx, 0, W); ty = clamp(ty, 0, H);
        float sx = (tx >= anchorX) ? 1 : -1, sy = (ty >= anchorY) ? 1 : -1;
        float w = Math.abs(tx - anchorX), h = Math.abs(ty - anchorY);
        if (aspect > 0) h = w / aspect;
        float maxW = sx > 0 ? W - anchorX : anchorX, maxH = sy > 0 ? H - anchorY : anchorY;
        if (w > maxW) { w = maxW; if (aspect > 0) h = w / aspect; }
        if (h > maxH) { h = maxH; if (aspect > 0) w = h * aspect; }
        // A corner drag that would make either side shorter than 40 image pixels is ignored,
        // leaving the previous crop.
        if (w < 40 || h < 40) return;
        float nx = anchorX + sx * w, ny = anchorY + sy * h;
        crop.set(Math.min(anchorX, nx), Math.min(anchorY, ny), Math.max(anchorX, nx), Math.max(anchorY, ny));
    }
    /**
     * Keeps size and clamps the top-left corner, so the crop slides along an edge instead of
     * leaving the photo.
     */
    public void moveCrop(float dx, float dy) {
        float w = crop.width(), h = crop.height();
        float nl = clamp(crop.left + dx, 0, bmp.getWidth() - w), nt = clamp(crop.top + dy, 0, bmp.getHeight() - h);
        crop.set(nl, nt, nl + w, nt + h);
    }
    /**
     * Wraps the angle to [−180, 180) and snaps it within 4.5° of a multiple of 90. For example,
     * 358 becomes −2, which returns 0, while 200 becomes −160 and the original 200 is returned.
     */
    public static float snapAngle(float v) { float a = ((v % 360f) + 540f) % 360f - 180f; float[] ph = {-180,-90,0,90,180}; for (float p : ph) if (Math.abs(a - p) < 4.5f) return p; return v; }

    /**
     * Renders the whole scene at full bitmap size, ignoring the crop.
     */
    public Bitmap flatten() { Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888); drawScene(new Canvas(out)); return out; }

    /**
     * Exports only the crop, rounded to whole pixels and kept inside the bitmap with at least 1
     * pixel per side. Shifting the canvas by −L, −T makes drawScene's image coordinates land in
     * place, and the white fill shows wherever the scene leaves pixels transparent.
     */
    public Bitmap render() {
        int L = Math.round(clamp(crop.left, 0, bmp.getWidth() - 1)), T = Math.round(clamp(crop.top, 0, bmp.getHeight() - 1));
        int w = Math.max(1, Math.min(Math.round(crop.width()), bmp.getWidth() - L)), h = Math.max(1, Math.min(Math.round(crop.height()), bmp.getHeight() - T));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out); c.drawColor(Color.WHITE);
        c.translate(-L, -T); drawScene(c); return out;
    }
}
