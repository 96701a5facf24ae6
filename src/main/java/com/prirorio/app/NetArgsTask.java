/*
 * Wraps one of several deferred static calls in a Runnable. The constructor stores a selector k
 * and three argument slots, and run casts those slots to the chosen method's parameter types and
 * calls it.
 */
package com.prirorio.app;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.LinearLayout;

import java.io.File;
import java.text.DateFormat;

import org.json.JSONObject;

/** 带三个参数的 Runnable 壳：按 k 分派。 */
public final class NetArgsTask implements Runnable {

    /**
     * The slots are untyped, so wrong types surface only as a ClassCastException inside run, not
     * at construction.
     */
    private final int k; private final Object first, second, third;

    /**
     * When the third argument's static type is String, Java picks the more specific (second,
     * third, first) overload instead. For example, new NetArgsTask(a, b, "x", 0) stores "x" in
     * first, a in second and b in third.
     */
    public NetArgsTask(Object first, Object second, Object third, int k) { this.k = k; this.first = first; this.second = second; this.third = third; }
    /** 变体：参数序为 (second, third, first) */
    public NetArgsTask(Object second, Object third, String first, int k) { this.k = k; this.first = first; this.second = second; this.third = third; }
    /** ChatActivity 专用变体，固定 k=2 */
    public NetArgsTask(ChatActivity third, String first, String second) { this.k = 2; this.first = first; this.second = second; this.third = third; }

    @Override
    public void run() {
        switch (k) {
            case 0 -> { Net.lambda$bluetooth$8((String) first, (String) second, (String) third); }
            case 1 -> { MsgMenu.lambda$quoteMenu$5((Dialog) second, (MsgMenu.Cb) third, (String) first); }
            case 2 -> { ChatActivity.lambda$emoji$8((ChatActivity) third, (String) first, (String) second); }
            case 3 -> { Mesh.lambda$dial$0((BluetoothAdapter) second, (BluetoothDevice) third, (String) first); }
            case 4 -> { Net.lambda$blobPut$11((String) first, (String) second, (JSONObject) third); }
            case 5 -> { Net.lambda$blobPut$12((String) first, (String) second, (File) third); }
            case 6 -> { PageActivity.lambda$render$3((PageActivity) second, (byte[]) third, (String) first); }
            // Any k outside 0 to 6, negatives included, runs this call.
            default -> { PageActivity.lambda$render$6((PageActivity) first, (LinearLayout) second, (DateFormat) third); }
        }
    }
}
