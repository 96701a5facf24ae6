/*
 * Runs a ChatActivity or MediaSendActivity method with the int fixed at construction.
 */
package com.prirorio.app;

// Runnable carrying an int argument; kind picks the ChatActivity or MediaSendActivity target.
public final class ChatActivityRunnable4 implements Runnable {
    public final int kind;
    public final BaseAct act;
    public final int value;

    public ChatActivityRunnable4(BaseAct act, int value, int kind) {
        this.kind = kind;
        this.act = act;
        this.value = value;
    }

    @Override
    public final void run() {
        // Only kind 0 reaches ChatActivity; any other value casts act to MediaSendActivity.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$J8HFWYMloOSq1EuAUAPDLm4HRt0((ChatActivity) act, value); break;
            default: MediaSendActivity.$r8$lambda$dL_EU9lIMg1CbtVSZIrUdnXeN2M((MediaSendActivity) act, value); break;
        }
    }
}
