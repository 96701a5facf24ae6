/*
 * Decodes a GIF file into an animated drawable with ImageDecoder (API 28+) and starts it; null on
 * failure.
 */
package com.prirorio.app;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

public class Gif28 {
    public static Drawable load(Context ctx, File f) {
        try {
            Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(f));
            if (d instanceof AnimatedImageDrawable) { ((AnimatedImageDrawable) d).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE); ((AnimatedImageDrawable) d).start(); }
            return d;
        } catch (Throwable e) { return null; }
    }
}
