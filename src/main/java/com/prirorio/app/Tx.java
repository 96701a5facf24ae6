/*
 * Picks a UI text by language: the Ukrainian text when the context's (BaseAct-localized) language
 * is Ukrainian, otherwise the English text.
 */
package com.prirorio.app;

import android.content.Context;

public class Tx {
    public static String s(Context c, String uk, String en) {
        String lang = "";
        try { lang = c.getResources().getConfiguration().getLocales().get(0).getLanguage(); } catch (Exception ignored) {}
        return "uk".equals(lang) ? uk : en;
    }
}
