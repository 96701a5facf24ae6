/*
 * Turns chat text with inline markers into a SpannableStringBuilder. parse runs the recursive
 * regex scanner appendParsed, then applyBareLinks links plain URLs that the markers did not
 * already claim. Each spoiler is keyed by a prefix plus a counter shared across the pass. The
 * static REVEALED set decides whether a spoiler renders as a SpoilerSpan block with a
 * SpoilerClickSpan to reveal it, or as readable text on a faint background. Revealing adds the key
 * to REVEALED, runs the caller's onReveal and invalidates the view.
 */
package com.prirorio.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rich-text helpers: a tiny inline-markdown parser (spoilers, bold, italic, code...).
 */
final class RichText {
    /** ||spoiler||, __underline__, ~~strike~~, **bold**, `code`, [text](url), *italic* */
    static final Pattern TOKEN_RE = Pattern.compile("(\\|\\|[\\s\\S]+?\\|\\||__[\\s\\S]+?__|~~[\\s\\S]+?~~"
            + "|\\*\\*[\\s\\S]+?\\*\\*|`[^`\\n]+`"
            + "|\\[[^\\]]+\\]\\(https?://[^\\s)]+\\)|\\*[^*\\n]+\\*)");
    /** spoiler keys revealed this session */
    static final Set<String> REVEALED = Collections.synchronizedSet(new HashSet<String>());

    public RichText() {}

    /**
     * Recursive inline parse. Spoiler keys are {@code keyPrefix + "#" + counter}, where the counter is
     * shared across the whole recursion of one parse pass.
     */
    private static void appendParsed(SpannableStringBuilder out, String s,
            final String keyPrefix, final int[] counter, final Runnable onReveal) {
        // Alternatives are tried left to right at each position, so "**a**" becomes bold rather
        // than italic around "*a*"; lazy bodies end at the first closing marker.
        Matcher m = TOKEN_RE.matcher(s);
        int last = 0;
        while (m.find()) {
            // Text between tokens is copied unchanged.
            if (m.start() > last) out.append(s.substring(last, m.start()));
            String tok = m.group();
            // st marks where this token's output begins, so each span covers exactly what the
            // token appended; the length checks skip zero-length spans.
            final int st = out.length();
            if (tok.startsWith("||") && tok.endsWith("||") && tok.length() > 4) {
                // The counter advances before the body is handled, so keys follow the order of the
                // opening markers: "||a|| ||b||" with prefix p yields p#0 and p#1.
                final String k = keyPrefix + "#" + counter[0]++;
                String body = tok.substring(2, tok.length() - 2);
                if (REVEALED.contains(k)) {
                    // revealed: readable, no block, no toggle link - just marked as a spoiler
                    appendParsed(out, body, keyPrefix, counter, onReveal);
                    if (out.length() > st)
                        out.setSpan(new BackgroundColorSpan(0x22FFFFFF), st, out.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Hidden bodies are not parsed, so spoilers nested inside them take no counter
                    // values.
                    out.append(stripMarkers(body)); // plain text under the block
                    if (out.length() > st) {
                        SpoilerSpan sp = new SpoilerSpan(k, onReveal);
                        out.setSpan(sp, st, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Both spans cover the same range; the click span reveals the replacement
                        // span it wraps.
                        out.setSpan(new SpoilerClickSpan(sp), st, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else if (tok.startsWith("__") && tok.endsWith("__") && tok.length() > 4) {
                appendParsed(out, tok.substring(2, tok.length() - 2), keyPrefix, counter, onReveal);
                if (out.length() > st)
                    out.setSpan(new UnderlineSpan(), st, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (tok.startsWith("~~") && tok.endsWith("~~") && tok.length() > 4) {
                appendParsed(out, tok.substring(2, tok.length() - 2), keyPrefix, counter, onReveal);
                if (out.length() > st)
                    out.setSpan(new StrikethroughSpan(), st, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (tok.startsWith("**") && tok.endsWith("**") && tok.length() > 4) {
                appendParsed(out, tok.substring(2, tok.length() - 2), keyPrefix, counter, onReveal);
                if (out.length() > st)
                    out.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), st, out.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (tok.startsWith("`") && tok.endsWith("`") && tok.length() > 2) {
                // Code text is not parsed, so markers inside it stay literal.
                out.append(tok.substring(1, tok.length() - 1));
                if (out.length() > st) {
                    out.setSpan(new TypefaceSpan("monospace"), st, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new BackgroundColorSpan(0x33000000), st, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (tok.startsWith("[")) {
                int close = tok.indexOf("](");
                // An empty label or a missing closing parenthesis falls back to the raw token.
                if (close > 1 && tok.endsWith(")")) {
                    String label = tok.substring(1, close);
                    String url = tok.substring(close + 2, tok.length() - 1);
                    out.append(label);
                    if (out.length() > st) {
                        // Links are also shown in bold; applyBareLinks skips ranges that already
                        // hold a LinkSpan.
                        out.setSpan(new ChatActivity.LinkSpan(url), st, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        out.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), st, out.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else out.append(tok);
            } else if (tok.startsWith("*") && tok.endsWith("*") && tok.length() > 2) {
                appendParsed(out, tok.substring(1, tok.length() - 1), keyPrefix, counter, onReveal);
                if (out.length() > st)
                    out.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), st, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Tokens that fail their branch checks are kept as typed.
                out.append(tok);
            }
            last = m.end();
        }
        if (last < s.length()) out.append(s.substring(last));
    }

    /**
     * Wraps bare URLs matched by {@link ChatActivity#URL_RE} in link spans, trimming trailing
     * punctuation and skipping text that is already linked or under a hidden spoiler.
     */
    private static void applyBareLinks(SpannableStringBuilder out) {
        // Span offsets match the indices of this string, so matches map straight onto out.
        String plain = out.toString();
        Matcher um = ChatActivity.URL_RE.matcher(plain);
        final String URL_TRAIL = ".,;:!?)]}»\"'";
        while (um.find()) {
            int us = um.start();
            int ue = um.end();
            while (ue > us && URL_TRAIL.indexOf(plain.charAt(ue - 1)) >= 0) ue--;
            if (ue <= us) continue;
            if (out.getSpans(us, ue, ChatActivity.LinkSpan.class).length > 0) continue;
            // Text under a hidden spoiler is not linked; a revealed spoiler carries only a
            // background span, so URLs inside it are linked.
            if (out.getSpans(us, ue, SpoilerSpan.class).length > 0) continue;
            out.setSpan(new ChatActivity.LinkSpan(plain.substring(us, ue)), us, ue, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public static SpannableStringBuilder parse(String text, String seedKey, Runnable onReveal) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Null text parses as empty, a null key prefix becomes "p", and each call starts a fresh
        // counter at 0.
        appendParsed(out, text == null ? "" : text, seedKey == null ? "p" : seedKey, new int[]{0}, onReveal);
        applyBareLinks(out);
        return out;
    }

    /** the body text under a spoiler block (markers removed, nesting flattened) */
    public static String stripMarkers(String s) {
        if (s == null) return "";
        // Every occurrence is removed, not only matched pairs, so "**a** `b`" becomes "a b";
        // single "*" and link syntax stay.
        return s.replace("||", "").replace("__", "").replace("~~", "")
                .replace("**", "").replace("`", "");
    }

    /**
     * Draws a hidden spoiler as a stippled block sized to the text it covers; once revealed, draws
     * the text over a light background.
     */
    public static final class SpoilerSpan extends ReplacementSpan {
        /**
         * Entry in REVEALED that this span checks at each draw, so a span built while hidden draws
         * its text once revealed, without re-parsing.
         */
        final String key;
        /** run after a reveal */
        final Runnable onReveal;

        public SpoilerSpan(String key, Runnable onReveal) {
            this.key = key;
            this.onReveal = onReveal;
        }

        public boolean isRevealed() {
            return REVEALED.contains(key);
        }

        public void reveal() {
            REVEALED.add(key);
            if (onReveal != null) onReveal.run();
        }

        /** same size whether revealed or not */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Copies the paint's metrics so the line keeps its normal text height.
            if (fm != null) {
                Paint.FontMetricsInt hm = paint.getFontMetricsInt();
                fm.ascent = hm.ascent;
                fm.descent = hm.descent;
                fm.top = hm.top;
                fm.bottom = hm.bottom;
            }
            // Width is the text width plus padding of 0.35 times the text size, so 40px text gets
            // 14px extra; draw uses the same width.
            return Math.round(paint.measureText(text, start, end) + paint.getTextSize() * 0.35f);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            float w = paint.measureText(text, start, end) + paint.getTextSize() * 0.35f;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The rectangle runs from 2px above the ascent to 2px below the descent.
            RectF r = new RectF(x, y + fm.ascent - 2, x + w, y + fm.descent + 2);
            float radius = paint.getTextSize() * 0.28f;
            if (isRevealed()) {
                // The paint is shared with the text layout, so each branch restores the original
                // color.
                int prev = paint.getColor();
                paint.setColor(0x24FFFFFF);
                canvas.drawRoundRect(r, radius, radius, paint);
                paint.setColor(prev);
                // The text is offset by half the padding, which centers it in the block.
                canvas.drawText(text, start, end, x + paint.getTextSize() * 0.175f, y, paint);
            } else {
                int prev = paint.getColor();
                paint.setColor(0xFF5E636B);
                canvas.drawRoundRect(r, radius, radius, paint);
                paint.setColor(0x88CFD4DC);
                // speckled stipple: dots arranged in 3 deterministic rows across the block
                float step = Math.max(8f, paint.getTextSize() * 0.42f);
                for (float px = r.left + step * 0.6f; px < r.right - 4f; px += step) {
                    // For non-negative x, (int)px % 3 - 1 gives -1, 0 or 1, so each dot lands on
                    // one of three heights chosen by its x and redraws repeat the same pattern.
                    int row = ((int) px) % 3 - 1;
                    canvas.drawCircle(px, r.centerY() + row * (r.height() * 0.18f),
                            Math.max(1.5f, paint.getTextSize() * 0.065f), paint);
                }
                paint.setColor(prev);
            }
        }
    }

    /** Reveals its spoiler on tap. */
    public static final class SpoilerClickSpan extends ClickableSpan {
        final SpoilerSpan target;

        public SpoilerClickSpan(SpoilerSpan target) {
            this.target = target;
        }

        @Override
        public void onClick(View widget) {
            target.reveal();
            // Redraws so the span's draw sees the revealed key.
            widget.invalidate();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Overrides ClickableSpan's default underline and link color, leaving the block's
            // appearance unchanged.
            ds.setUnderlineText(false);
        }
    }
}
