/*
 * Wraps one of several deferred static calls in a Runnable. The constructor stores a selector k
 * and four untyped slots, and run casts the slots and passes them in the order each target
 * expects. The two typed constructors fix k, so their slots are always read by the branch that
 * matches their types.
 */
package com.prirorio.app;

import android.net.Uri;
import android.widget.LinearLayout;

import java.io.Closeable;
import java.io.InputStream;
import java.text.DateFormat;

import org.json.JSONArray;

/** 带四个参数的 Runnable 壳：按 k 分派。 */
public final class NetQuadTask implements Runnable {

    /**
     * No types are checked until run casts the slots, so a wrongly filled slot fails only when the
     * task executes.
     */
    private final int k; private final Object first, second, third, fourth;

    /**
     * This is the only constructor that chooses k freely. Values 0, 3 and 4 need it, because the
     * typed overloads fix k at 2 or 1.
     */
    public NetQuadTask(Object first, Object second, Object third, Object fourth, int k) { this.k = k; this.first = first; this.second = second; this.third = third; this.fourth = fourth; }
    /** ChatActivity 专用变体，固定 k=2 */
    public NetQuadTask(ChatActivity third, String first, Uri fourth, String second) { this.k = 2; this.first = first; this.second = second; this.third = third; this.fourth = fourth; }
    /** Mesh 连接读取专用变体，固定 k=1 */
    public NetQuadTask(InputStream second, Mesh.Conn third, String first, Closeable fourth) { this.k = 1; this.first = first; this.second = second; this.third = third; this.fourth = fourth; }

    @Override
    public void run() {
        switch (k) {
            case 0 -> { Net.lambda$bluetooth$9((String) first, (String) second, (String) third, (String) fourth); }
            // The slots are passed as second, third, first, fourth, which is the order the
            // InputStream constructor takes its parameters.
            case 1 -> { Mesh.lambda$bm$2((InputStream) second, (Mesh.Conn) third, (String) first, (Closeable) fourth); }
            case 2 -> { ChatActivity.lambda$emoji$7((ChatActivity) third, (String) first, (Uri) fourth, (String) second); }
            case 3 -> { PageActivity.lambda$renderPoll$4((PageActivity) first, (LinearLayout) second, (JSONArray) third, (JSONArray) fourth); }
            // Any k other than 0 to 3 ends here.
            default -> { PageActivity.lambda$renderQuiz$9((PageActivity) first, (LinearLayout) second, (JSONArray) third, (DateFormat) fourth); }
        }
    }
}
