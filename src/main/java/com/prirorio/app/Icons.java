/*
 * Turns icon drawables into UI in two ways: a square View that draws one tinted drawable chosen by
 * an integer kind, and a text filter that swaps known emoji for inline tinted drawables. For text,
 * the static block fills MAP with emoji-to-Spec pairs and then compiles TOKEN_RE from MAP's keys.
 * rich() scans a plain string with that pattern and attaches one IconSpan per match, and items()
 * applies rich() to each element of an array or list. For views, bare() and button() wrap an Icons
 * instance with a size, padding and background; resOf() maps the kind to a drawable, and onDraw()
 * tints and centers it, rotating it only for HANGUP. MAP and TOKEN_RE are static and shared by
 * every caller.
 */
package com.prirorio.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// =============================================================================
// ICONOS a partir de drawables R.drawable.ic_st_*. Dos modos:
//   · View (Icons) que pinta el drawable del tipo {@link #kind} tintado con
//     {@link #color}; bare() y button() lo envuelven listo para usar.
//   · EMOJI ⇒ ICONO: se reemplazan los emoji conocidos por el drawable embebido
//     (ReplacementSpan/IconSpan) en los textos, con el color del texto o el fijado.
// =============================================================================
public class Icons extends View {

    /** Par emoji ↔ drawable; col 0 = color del texto. */
    public static final class Spec {
        /**
         * res is the drawable resource. col is a fixed tint, where 0 means IconSpan uses the
         * paint's current text color instead.
         */
        final int res, col;
        public Spec(int r, int c) { res = r; col = c; }
    }
    static final Map<String, Spec> MAP = new HashMap<>();
    /** Regex de todos los emoji conocidos, OR ordenada por longitud (más largos
     *  primero) para que "❤\uFE0F" case entero. */
    static final Pattern TOKEN_RE;
    static {
        // Added with MAP.put directly instead of through put(), which stores the same kind of
        // single entry.
        MAP.put("\ud83d\udd12", new Spec(R.drawable.ic_st_lock, 0));              // 🔒
        put(R.drawable.ic_st_key, 0, "\ud83d\udd13", "\ud83d\udd11");             // 🔓 🔑
        put(R.drawable.ic_st_shield, 0, "\ud83d\udee1", "\ud83d\udee1\uFE0F");    // 🛡
        put(R.drawable.ic_st_bookmark, 0, "\ud83d\udccc", "\ud83d\udd16");       // 📌 🔖
        put(R.drawable.ic_st_bell_off, 0, "\ud83d\udd15");                        // 🔕
        put(R.drawable.ic_st_bell, 0, "\ud83d\udd14");                            // 🔔
        put(R.drawable.ic_st_folder, 0, "\ud83d\uddc4", "\ud83d\uddc4\uFE0F");    // 🗄
        put(R.drawable.ic_st_upload, 0, "\ud83d\udce4");                          // 📤
        put(R.drawable.ic_st_download, 0, "\ud83d\udce5", "\u2b07", "\u2b07\uFE0F"); // 📥 ⬇
        put(R.drawable.ic_st_settings, 0, "\u2699", "\u2699\uFE0F");              // ⚙
        put(R.drawable.ic_st_edit, 0, "\u270e", "\u270f\uFE0F", "\u270d", "\u270d\uFE0F"); // ✎ ✏ ✍
        put(R.drawable.ic_st_alert, 0, "\ud83d\udeab", "\u26d4", "\u26a0", "\u26a0\uFE0F"); // 🚫 ⛔ ⚠
        put(R.drawable.ic_st_trash, 0, "\ud83d\uddd1", "\ud83d\uddd1\uFE0F");     // 🗑
        put(R.drawable.ic_st_timer, 0, "\u23f1", "\u23f1\uFE0F");                 // ⏱
        put(R.drawable.ic_st_clock, 0, "\u23f3", "\ud83d\udd52");                 // ⏳ 🕒
        put(R.drawable.ic_st_video, 0, "\ud83d\udcf9", "\ud83c\udfac");           // 📹 🎬
        put(R.drawable.ic_st_phone, 0, "\ud83d\udcde", "\ud83d\udcf5");           // 📞 📵
        put(R.drawable.ic_st_camera, 0, "\ud83d\udcf7", "\ud83d\udcf8");          // 📷 📸
        put(R.drawable.ic_st_image, 0, "\ud83d\uddbc", "\ud83d\uddbc\uFE0F");     // 🖼
        put(R.drawable.ic_st_file, 0, "\ud83d\udcce");                            // 📎
        put(R.drawable.ic_st_copy, 0, "\u29c9");                                  // ⧉
        put(R.drawable.ic_st_mic, 0, "\ud83c\udfa4");                             // 🎤
        // The same drawable is registered for two emoji with different fixed tints, so the Spec's
        // col decides the color, not the resource.
        put(R.drawable.ic_st_zap_f, 0xFFFF9F43, "\ud83d\udd25");                  // 🔥
        put(R.drawable.ic_st_zap_f, 0xFFFFD93D, "\u26a1");                        // ⚡
        put(R.drawable.ic_st_eye, 0, "\ud83d\udc41", "\ud83d\udc41\uFE0F");       // 👁
        put(R.drawable.ic_st_monitor, 0, "\ud83d\udda5", "\ud83d\udda5\uFE0F", "\ud83d\udcbb", "\ud83d\udcfa"); // 🖥💻📺
        put(R.drawable.ic_st_smartphone, 0, "\ud83d\udcf1");                      // 📱
        put(R.drawable.ic_st_globe, 0, "\ud83c\udf10", "\ud83c\udf0d");           // 🌐 🌍
        put(R.drawable.ic_st_volume, 0, "\ud83d\udce2");                          // 📢
        put(R.drawable.ic_st_users, 0, "\ud83d\udc65");                           // 👥
        put(R.drawable.ic_st_user, 0, "\ud83d\udc64");                            // 👤
        put(R.drawable.ic_st_search, 0, "\ud83d\udd0e");                          // 🔎
        put(R.drawable.ic_st_tag, 0, "\ud83c\udd94");                             // 🆔
        put(R.drawable.ic_st_chat, 0, "\ud83d\udcac");                            // 💬
        put(R.drawable.ic_st_share, 0, "\u21aa");                                 // ↪
        put(R.drawable.ic_st_reply, 0, "\u21a9", "\u2937");                       // ↩ ⤷
        put(R.drawable.ic_st_check, 0xFF3DF0A6, "\u2705", "\u2714");              // ✅ ✔
        put(R.drawable.ic_st_close, 0, "\u2715");                                 // ✕
        put(R.drawable.ic_st_wifi, 0, "\ud83d\udce1");                            // 📡
        put(R.drawable.ic_st_play, 0, "\u25b6");                                  // ▶
        put(R.drawable.ic_st_pause, 0, "\u23f8", "\u23f9");                       // ⏸ ⏹
        put(R.drawable.ic_st_undo, 0, "\u21b6");                                 // ↶
        put(R.drawable.ic_st_refresh, 0, "\u21b7");                               // ↷
        put(R.drawable.ic_st_heart_f, 0xFFFF5C77, "\u2764\uFE0F", "\u2764");      // ❤
        put(R.drawable.ic_st_star_f, 0xFFFFD93D, "\u2b50");                       // ⭐
        put(R.drawable.ic_st_gift, 0, "\ud83c\udf81");                            // 🎁
        put(R.drawable.ic_st_music, 0, "\ud83c\udfb5");                           // 🎵
        put(R.drawable.ic_st_headphones, 0, "\ud83c\udfa7");                      // 🎧
        put(R.drawable.ic_st_sun, 0, "\u2600\uFE0F", "\u2600");                   // ☀
        put(R.drawable.ic_st_moon, 0, "\ud83c\udf19");                            // 🌙

        // The pattern is built from MAP's keys as they stand at the end of this block. put() calls
        // made afterwards change MAP but not TOKEN_RE.
        List<String> tokens = new ArrayList<>(MAP.keySet());
        Collections.sort(tokens, (a, b) -> Integer.compare(b.length(), a.length()));
        // The outer group makes the match cover exactly one whole key, so m.group() can be looked
        // up in MAP as is.
        StringBuilder re = new StringBuilder("(");
        for (int i = 0; i < tokens.size(); i++) {
            if (i > 0) re.append('|');
            // quote() escapa cualquier metacarácter de regex del emoji.
            re.append(Pattern.quote(tokens.get(i)));
        }
        re.append(')');
        TOKEN_RE = Pattern.compile(re.toString());
    }

    /** {@link #rich} sobre cada elemento de un array. */
    public static CharSequence[] items(Context ctx, String[] texts) {
        // A null array gives an empty array rather than null. Null elements pass through rich()
        // and come back as null.
        if (texts == null) return new CharSequence[0];
        CharSequence[] out = new CharSequence[texts.length];
        for (int i = 0; i < texts.length; i++) out[i] = rich(ctx, texts[i]);
        return out;
    }
    public static CharSequence[] items(Context ctx, List<String> texts) {
        // The list is dereferenced here, so it must not be null, unlike the array overload which
        // checks for null.
        return items(ctx, texts.toArray(new String[0]));
    }

    /** Emoji → drawable (añade a MAP). color 0 = color del texto. */
    public static void put(int res, int color, String... emoji) {
        // Each emoji gets its own Spec instance, and an existing key is overwritten. This does not
        // rebuild TOKEN_RE.
        for (String e : emoji) MAP.put(e, new Spec(res, color));
    }

    /**
     * Reemplaza los emoji de MAP por IconSpan (drawable tintado), token por token.
     * Un texto ya Spanned, vacío o sin emoji conocidos se devuelve tal cual.
     */
    public static CharSequence rich(Context ctx, CharSequence text) {
        // Returns the input object itself, so null stays null and an empty text is not copied.
        if (text == null || text.length() == 0) return text;

        // Texto ya estilizado ⇒ no reaplicar.
        if (text instanceof Spanned) {
            return text;
        }

        String s = text.toString();
        Matcher m = TOKEN_RE.matcher(s);
        // This first search avoids building a SpannableStringBuilder for text without known emoji.
        // In that case the original input is returned.
        if (!m.find()) return text;
        SpannableStringBuilder sp = new SpannableStringBuilder(s);
        // reset() rewinds the matcher, because the probe above consumed the first match and the
        // loop must see it again.
        m.reset();
        while (m.find()) {
            // A key matched by TOKEN_RE is in MAP, because this code only adds to MAP and never
            // removes from it. The null check only guards that assumption.
            Spec sd = MAP.get(m.group());
            if (sd == null) continue;
            sp.setSpan(new IconSpan(ctx, sd.res, sd.col), m.start(), m.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }

    /** ReplacementSpan que dibuja un emoji como drawable tintado,
     *  centrado en la línea de texto y ~1.1× el tamaño de letra.
     */
    public static final class IconSpan extends ReplacementSpan {
        /**
         * Holds the application context taken in the constructor, so a span stored inside a text
         * keeps no reference to the context the caller passed.
         */
        final Context ctx;
        final int res;
        final int fixedCol; // 0 = color del texto

        public IconSpan(Context c, int drawable, int color) {
            this.ctx = c.getApplicationContext();
            this.res = drawable;
            this.fixedCol = color;
        }

        /**
         * Copies the paint's own font metrics into fm so the line keeps the height plain text
         * would have. The reported width is 1.18 times the text size; for example, text size 40 px
         * gives round(47.2) = 47.
         */
        @Override public int getSize(Paint p, CharSequence t, int s, int e,
                                     Paint.FontMetricsInt fm) {
            if (fm != null) {
                Paint.FontMetricsInt m = p.getFontMetricsInt();
                fm.ascent=m.ascent; fm.descent=m.descent; fm.top=m.top; fm.bottom=m.bottom;
            }
            return Math.round(p.getTextSize() * 1.18f);
        }

        @Override public void draw(Canvas c, CharSequence t, int topIdx, int bottomIdx,
                                   float x, int top, int y, int bottom, Paint paint) {
            // The drawable is loaded on every draw. If the result is null nothing is drawn, but
            // the width from getSize stays reserved.
            Drawable d = ContextCompat.getDrawable(ctx, res);
            if (d == null) return;
            // mutate() gives this instance its own state, so setTint does not change other
            // drawables loaded from the same resource.
            d = d.mutate();
            // Icono algo mayor que la letra, centrado en el ancho devuelto por getSize.
            int sz = Math.round(paint.getTextSize() * 1.1f);
            // The tint is read at draw time, so with fixedCol 0 the icon follows the paint color
            // even when that color changes between draws.
            d.setTint(fixedCol != 0 ? fixedCol : paint.getColor());
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative and descent positive, so their mean, added to the baseline y, is
            // the vertical middle of the glyphs. Example: ascent -37, descent 10 and baseline 100
            // give cy = round(86.5) = 87.
            int cy = Math.round(y + (fm.ascent + fm.descent) / 2f);
            // Centering uses the unrounded width 1.18 × size. Example: at text size 40 the icon is
            // 44 px, and left is x + (47.2 − 44) / 2 = x + 1.6, then rounded.
            int left = Math.round(x + (paint.getTextSize()*1.18f - sz) / 2f);
            int iconTop = cy - sz/2;
            d.setBounds(left, iconTop, left + sz, iconTop + sz);
            d.draw(c);
        }
    }

    // --- Botones circulares ---
    static final int PLUS = 0;      // +  . Más, añadir
    static final int SEND = 1;      // ✈  . Enviar
    static final int FIRE = 2;      // 🔥
    static final int IMAGE= 3;      // Foto / imagen
    static final int VIDEO= 4;      // 🎥 . Vídeo
    static final int CLIP = 5;      // 📎 . Adjuntar
    static final int MIC  = 6;      // 🎤 . Micrófono
    static final int SMILE= 7;      // ☺  . Emoji
    // --- Navegación / acciones cortas ---
    static final int BACK = 8;      // ← . Volver
    static final int PHONE= 9;      // 📞 . Llamada
    static final int MORE = 10;     // ⋯  . Opciones
    static final int CLOSE= 11;     // ✕  . Cerrar
    static final int MICOFF=12;     // Micrófono silenciado
    static final int SPEAKER=13;    // 🔊 . Altavoz
    static final int SPKOFF=14;     // Altavoz apagado
    /**
     * Uses the phone drawable in resOf, and onDraw rotates it 135 degrees about its center.
     */
    static final int HANGUP=15;     // teléfono rotado 135° (colgar)
    static final int FLIP = 16;     // 🔁
    static final int REPLY=17;      // ↩  . Responder
    static final int CAMOFF=18;     // vídeo tachado
    static final int GEAR = 19;     // ⚙  . Ajustes
    // --- Media ---
    static final int CHECK= 20;     // ✓  . Confirmar
    static final int PLAY = 21;     // ▶  . Reproducir
    static final int PAUSE= 22;     // ⏸  . Pausa
    static final int NEXT = 23;     // ⏭  . Siguiente
    static final int PREV = 24;     // ⏮  . Anterior
    // --- Estados ---
    static final int HEART= 25;     // ♡  . Favorito (vacío)
    static final int HEARTF=26;     // ♥  . Favorito (lleno)
    static final int CAMERA=27;     // 📷 . Cámara
    static final int BRUSH= 28;     // ✏  . Editar
    static final int UNDO = 29;     // ⟲  . Deshacer
    static final int ROTATE=30;     // ⟳  . Mismo icono que FLIP
    // --- Conectividad ---
    static final int BLUETOOTH=31;
    static final int WIFI = 32;
    // --- Perfil / entidad ---
    static final int USER = 33;     // 👤 . Usuario
    static final int USERS= 34;     // 👥 . Grupo
    static final int SEARCH=35;     // 🔎 . Buscar
    static final int LOCK = 36;     // 🔒
    static final int KEY  = 37;     // 🔑
    static final int SHIELD=38;     // 🛡
    static final int BELL = 39;     // 🔔
    static final int BELL_OFF=40;   // 🔕
    static final int BOOKMARK=41;   // 🔖
    static final int FOLDER=42;     // Carpeta
    static final int TRASH=43;      // 🗑. Papelera
    static final int SHARE=44;      // Compartir
    static final int LINK=45;       // 🔗. Enlace
    static final int SERVER=46;     // Servidor
    static final int SMARTPHONE=47; // 📱
    static final int MONITOR=48;    // 🖥
    static final int GLOBE=49;      // 🌐
    static final int INFO =50;      // ℹ
    static final int ALERT=51;      // Alerta
    static final int TIMER=52;      // ⏱
    static final int CLOCK=53;      // 🕒. Reloj
    static final int POWER=54;      // Encendido
    static final int DOWNLOAD=55;   // 📥. Descargar
    static final int UPLOAD=56;     // 📤. Subir
    static final int SUN=57;        // ☀
    static final int MOON=58;       // 🌙
    static final int CHAT=59;       // 💬
    static final int GIFT=60;       // 🎁
    static final int STAR=61;       // Estrella llena
    static final int EYE=62;        // 👁
    static final int TAG=63;        // 🆔
    static final int QR=64;         // QR
    static final int COPY=65;       // ⧉ . Copiar
    static final int ACTIVITY=66;   // Actividad
    static final int CLOUD=67;      // ☁ . Nube

    /**
     * kind is normally one of the constants 0 to 67 above. resOf gives the info drawable for any
     * other value.
     */
    int kind;
    /**
     * Passed straight to setTint on every draw. Unlike Spec.col, 0 has no text-color meaning here
     * and is used as the tint like any other value.
     */
    int color;
    /**
     * Preferred edge in pixels, used by onMeasure. A value of 0 or less makes onMeasure use the 44
     * dp default.
     */
    int prefSizePx;

    public Icons(Context ctx, int kind, int color) {
        super(ctx);
        this.kind = kind;
        this.color = color;
        // Default preferred size. bare() overrides it, while button() leaves it because the inner
        // icon is laid out with MATCH_PARENT.
        prefSizePx = UI.dp(ctx, 44f);
    }

    /** Icono suelto de sizeDp×sizeDp con padding padDp. */
    public static View bare(Context ctx, int kind, int sizeDp, int color, int padDp) {
        Icons icons = new Icons(ctx, kind, color);
        // Sets the preferred size and, on the next lines, layout params to the same square, so
        // both measuring paths aim at sizeDp.
        icons.prefSizePx = UI.dp(ctx, sizeDp);
        int pad = UI.dp(ctx, padDp);
        // Padding lies inside the square, so the drawn icon edge is sizeDp minus twice padDp. For
        // example, 24 dp with 4 dp padding draws a 16 dp icon.
        icons.setPadding(pad, pad, pad, pad);
        // LinearLayout params, so the returned view is meant to be added to a LinearLayout.
        icons.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(ctx, sizeDp), UI.dp(ctx, sizeDp)));
        UI.press(icons);
        return icons;
    }

    /** Botón circular: relleno con fill o, si no, solo borde del color fg. */
    public static View button(Context ctx, int kind, int sizeDp, boolean filled, int fill, int fg) {
        FrameLayout layout = new FrameLayout(ctx);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // The filled form has no stroke. fg is then only the inner icon's tint, so it should
        // contrast with fill.
        if (filled) {
            bg.setColor(fill);
        } else {
            // Outline form: a fill of 0 leaves the inside transparent, so only the 1.5 dp stroke
            // in fg shows.
            bg.setColor(0);
            bg.setStroke(UI.dp(ctx, 1.5f), fg);
        }
        layout.setBackground(bg);
        // Padding on each side is 24% of the button edge, leaving about 52% for the icon. Example:
        // an edge of 100 px gives pad 24 and a 52 px icon square.
        int pad = Math.round(UI.dp(ctx, sizeDp) * 0.24f);
        // The inner icon is tinted fg in both forms and fills the padded area. Its own padding
        // stays 0, so its drawn square equals that area.
        layout.addView(new Icons(ctx, kind, fg), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        layout.setPadding(pad, pad, pad, pad);
        layout.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(ctx, sizeDp), UI.dp(ctx, sizeDp)));
        UI.press(layout);
        return layout;
    }

    /** Drawable del tipo {@link #kind}; desconocido ⇒ INFO. */
    public static int resOf(int kind) {
        // Several kinds share a drawable: PHONE and HANGUP, FLIP and ROTATE. FIRE uses the same
        // drawable that MAP assigns to the fire and lightning emoji.
        int res;
        switch (kind) {
            case PLUS:   res = R.drawable.ic_st_plus;        break;
            case SEND:   res = R.drawable.ic_st_send;        break;
            case FIRE:   res = R.drawable.ic_st_zap_f;       break;
            case IMAGE:  res = R.drawable.ic_st_image;       break;
            case VIDEO:  res = R.drawable.ic_st_video;       break;
            case CLIP:   res = R.drawable.ic_st_file;        break;
            case MIC:    res = R.drawable.ic_st_mic;         break;
            case SMILE:  res = R.drawable.ic_st_smile;       break;
            case BACK:   res = R.drawable.ic_st_arrow_left;   break;
            case PHONE:  case HANGUP: res = R.drawable.ic_st_phone;       break;
            case MORE:   res = R.drawable.ic_st_more;        break;
            case CLOSE:  res = R.drawable.ic_st_close;       break;
            case MICOFF: res = R.drawable.ic_st_mic_off;      break;
            case SPEAKER: res = R.drawable.ic_st_volume;      break;
            case SPKOFF:  res = R.drawable.ic_st_volume_off;  break;
            case FLIP:   case ROTATE: res = R.drawable.ic_st_refresh;     break;
            case REPLY:  res = R.drawable.ic_st_reply;       break;
            case GEAR:   res = R.drawable.ic_st_settings;    break;
            case CAMOFF: res = R.drawable.ic_st_video_off;    break;
            case CHECK:  res = R.drawable.ic_st_check;       break;
            case PLAY:   res = R.drawable.ic_st_play;        break;
            case PAUSE:  res = R.drawable.ic_st_pause;       break;
            case NEXT:   res = R.drawable.ic_st_next;        break;
            case PREV:   res = R.drawable.ic_st_prev;        break;
            case HEART:  res = R.drawable.ic_st_heart;       break;
            case HEARTF: res = R.drawable.ic_st_heart_f;     break;
            case CAMERA: res = R.drawable.ic_st_camera;      break;
            case BRUSH:  res = R.drawable.ic_st_edit;        break;
            case UNDO:   res = R.drawable.ic_st_undo;        break;
            case BLUETOOTH: res = R.drawable.ic_st_bluetooth; break;
            case WIFI:   res = R.drawable.ic_st_wifi;        break;
            case USER:   res = R.drawable.ic_st_user;        break;
            case USERS:  res = R.drawable.ic_st_users;       break;
            case SEARCH: res = R.drawable.ic_st_search;      break;
            case LOCK:   res = R.drawable.ic_st_lock;        break;
            case KEY:    res = R.drawable.ic_st_key;         break;
            case SHIELD: res = R.drawable.ic_st_shield;      break;
            case BELL:   res = R.drawable.ic_st_bell;        break;
            case BELL_OFF: res = R.drawable.ic_st_bell_off;  break;
            case BOOKMARK: res = R.drawable.ic_st_bookmark;  break;
            case FOLDER: res = R.drawable.ic_st_folder;      break;
            case TRASH:  res = R.drawable.ic_st_trash;       break;
            case SHARE:  res = R.drawable.ic_st_share;       break;
            case LINK:        res = R.drawable.ic_st_link;       break;
            case SERVER:      res = R.drawable.ic_st_server;      break;
            case SMARTPHONE:  res = R.drawable.ic_st_smartphone;  break;
            case MONITOR:     res = R.drawable.ic_st_monitor;     break;
            case GLOBE:       res = R.drawable.ic_st_globe;       break;
            case ALERT:   res = R.drawable.ic_st_alert;      break;
            case INFO:    res = R.drawable.ic_st_info;       break;
            case TIMER:   res = R.drawable.ic_st_timer;     break;
            case CLOCK:   res = R.drawable.ic_st_clock;      break;
            case POWER:   res = R.drawable.ic_st_power;      break;
            case DOWNLOAD:res = R.drawable.ic_st_download;    break;
            case UPLOAD:  res = R.drawable.ic_st_upload;     break;
            case SUN:    res = R.drawable.ic_st_sun;         break;
            case MOON:   res = R.drawable.ic_st_moon;        break;
            case CHAT:   res = R.drawable.ic_st_chat;        break;
            case GIFT:   res = R.drawable.ic_st_gift;        break;
            case STAR:   res = R.drawable.ic_st_star_f;      break;
            case EYE:    res = R.drawable.ic_st_eye;         break;
            case TAG:    res = R.drawable.ic_st_tag;         break;
            case QR:     res = R.drawable.ic_st_qr;          break;
            case COPY:   res = R.drawable.ic_st_copy;        break;
            case ACTIVITY: res = R.drawable.ic_st_activity;   break;
            case CLOUD:    res = R.drawable.ic_st_cloud;       break;
            // Any value outside the listed constants gets the info drawable, the same one as INFO,
            // so an unknown kind still shows an icon.
            default:     res = R.drawable.ic_st_info;       break;
        }
        return res;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Usable area inside the padding. The icon is the largest square that fits, so a view that
        // is not square draws a centered square.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        int side = Math.min(w, h);
        // Zero or negative space, as before layout or when padding exceeds the size, draws
        // nothing.
        if (side <= 0) return;
        // Resolved on every draw, so a kind changed through setKind takes effect at the next
        // redraw.
        Drawable d = ContextCompat.getDrawable(getContext(), resOf(kind));
        if (d == null) return;
        // This mutate() has the same role as in IconSpan: the tint applies only to this instance.
        d = d.mutate();
        d.setTint(color);
        // Cuadrado centrado dentro del área con padding.
        int left = (w - side) / 2 + getPaddingLeft();
        int top = (h - side) / 2 + getPaddingTop();
        // save and restore bracket the rotation so the transform does not carry over to later
        // drawing on this canvas.
        canvas.save();
        if (kind == HANGUP) {
            float half = side / 2f;
            // Rotates about the square's center, so the phone turns in place rather than around
            // the canvas origin.
            canvas.rotate(135f, left + half, top + half);
        }
        d.setBounds(left, top, left + side, top + side);
        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // A zero or negative preferred size is replaced by the 44 dp default before measuring.
        int size = prefSizePx;
        if (size <= 0) size = UI.dp(getContext(), 44f);
        // resolveSize follows the parent spec: an exact size wins, an at-most size caps the
        // preferred size, and an unspecified spec gets the preferred size. Width and height
        // resolve separately, so the result can be non-square, and onDraw then uses the smaller
        // side.
        setMeasuredDimension(View.resolveSize(size, widthSpec), View.resolveSize(size, heightSpec));
    }

    public void setColor(int color) {
        this.color = color;
        // Only a redraw is requested, since color does not affect the measured size.
        invalidate();
    }

    public void setKind(int kind) {
        this.kind = kind;
        // The measured size does not depend on kind, so invalidate() is enough and no new layout
        // is requested.
        invalidate();
    }
}
