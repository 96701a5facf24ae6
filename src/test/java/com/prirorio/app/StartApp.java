/*
 * Starts the in-process server, then creates MainActivity, and if it finished while starting
 * another activity, builds that one from the same intent; otherwise MainActivity is set up fully.
 * The resulting window is measured and laid out at a fixed pixel size, drawn into a bitmap saved
 * as PNG, and its visible text printed along with the server port.
 */
package com.prirorio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app the way its launcher does (MainActivity) under
 * Robolectric, pointed at the server replacement started in-process, follows MainActivity's
 * hand-over, and writes the first screen to target/start-screen.png with its text to stdout.
 * Not part of the normal test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        Harness.server();
        // Only create runs at first, so a MainActivity that hands over during onCreate is caught
        // by the finishing check before start and resume.
        Activity shown = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null && shown.isFinishing()) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            shown = Robolectric.buildActivity(c, next).setup().get();
        } else {
            // With no hand-over, a second MainActivity is built and fully set up; the first, only
            // created, is left as it is.
            shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = shown.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080 by 2340 before drawing, so the
        // picture has that size whatever the window reported.
        int w = 1080, h = 2340;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The start.png system property can send the output elsewhere, and parent folders are
        // created first.
        File out = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("=== " + shown.getClass().getSimpleName() + " (launched from MainActivity), server on port "
                + Harness.server().port() + "\n" + text + "=== screen written to " + out);
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible cuts off its whole subtree; empty texts are skipped, and each
        // text gets its own line.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
