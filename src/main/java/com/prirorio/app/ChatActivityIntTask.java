/*
 * A Runnable that carries an owner activity and an int id. kind decides whether run calls into
 * ChatActivity or into MediaSendActivity with that id.
 */
package com.prirorio.app;

/** Int-arg Runnable over kind: ChatActivity (0) + MediaSendActivity (other) sites. */
public final class ChatActivityIntTask implements Runnable {
    public final int kind;
    public final BaseAct owner;
    public final int id;
    public ChatActivityIntTask(BaseAct a, int id, int k) { kind = k; owner = a; this.id = id; }
    @Override public final void run() {
        switch (kind) {
            // owner is cast according to kind, so kind 0 needs a ChatActivity and any other kind
            // needs a MediaSendActivity, or the cast throws.
            case 0: ChatActivity.$r8$lambda$ZKBosdQ7m7ErwO7RJJIDlWOQiCM((ChatActivity) owner, id); break;
            default: MediaSendActivity.$r8$lambda$dL_EU9lIMg1CbtVSZIrUdnXeN2M((MediaSendActivity) owner, id); break;
        }
    }
}
