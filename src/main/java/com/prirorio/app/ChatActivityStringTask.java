/*
 * A Runnable that delivers a stored String to a ChatActivity. Kind 0 calls one static ChatActivity
 * method, and every other kind calls a second one.
 */
package com.prirorio.app;

/** String-arg Runnable over kind for ChatActivity (kind 0 and other). */
public final class ChatActivityStringTask implements Runnable {
    public final int kind;
    public final ChatActivity activity;
    public final String text;
    public ChatActivityStringTask(ChatActivity a, String s, int k) { kind = k; activity = a; text = s; }
    @Override public final void run() {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$qcfWyCY6YShWg5cjchC7VTSHwSI(activity, text); break;
            default: ChatActivity.$r8$lambda$5Dkm2tcSSFX0GUF4kndXT8yituQ(activity, text); break;
        }
    }
}
