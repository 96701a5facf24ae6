/*
 * Returns an animated drawable for a GIF file, handing the decoding to Gif28 only on API 28 or
 * newer and only when the file exists, otherwise null.
 */
package com.prirorio.app;

import android.content.Context;
import android.os.Build;

import java.io.File;

/** Animated-GIF playback for the image bubble; animation needs API 28+. */
public class Gif {
    /** Decode {@code f} into an animated drawable (API 28+); null for older APIs or a missing file. */
    public static android.graphics.drawable.Drawable animated(Context ctx, File f) {
        if (Build.VERSION.SDK_INT < 28 || f == null || !f.exists()) return null;
        return Gif28.load(ctx, f);
    }
    public static boolean isGif(String fileName) { return fileName != null && fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".gif"); }
}
