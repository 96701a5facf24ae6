/*
 * Runs one of nine ChatActivity actions with only the activity captured, and kind picks the
 * action. Because run takes no arguments, all state the action needs must already be on the
 * activity.
 */
package com.prirorio.app;

// Runnable that forwards to one of ChatActivity's lambda bodies, chosen by kind.
public final class ChatActivityRunnable8 implements Runnable {
    public final int kind;
    public final ChatActivity activity;

    public ChatActivityRunnable8(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kinds 0 to 7 are explicit; 8 and any other value reach the default.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$keaOyEjgRs3YrU6B8Nc1nfBJxcU(activity); break;
            case 1: ChatActivity.$r8$lambda$tgwk2x4A_LDL7I5cxcDLEZa3t3E(activity); break;
            case 2: ChatActivity.$r8$lambda$8XIYrYLB3Lxj8H2MvyiAnXKzzPQ(activity); break;
            case 3: ChatActivity.$r8$lambda$opJrx7vBvuaV2X8JAYHXJA1bSQo(activity); break;
            // Kind 4 calls the instance method load directly rather than a static forwarding
            // method.
            case 4: activity.load(); break;
            case 5: ChatActivity.$r8$lambda$cYxVQaY_PKLVzC99e1JxYeB5ZkQ(activity); break;
            case 6: ChatActivity.$r8$lambda$Mxy3jZu9X7elIcNDAxHbxhG4Fwk(activity); break;
            case 7: ChatActivity.$r8$lambda$NNFKlC1A8vUa6JwCF_2MtIYEwqY(activity); break;
            default: ChatActivity.$r8$lambda$oY_Br9yHcte7ezueq4ZupZ9_Pxk(activity); break;
        }
    }
}
