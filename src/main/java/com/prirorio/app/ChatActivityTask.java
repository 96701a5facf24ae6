/*
 * A Runnable holding only a ChatActivity, used for nine actions that take no other argument. run
 * picks the action by kind and passes the activity to it.
 */
package com.prirorio.app;

/** Zero-capture Runnable over kind for ChatActivity. */
public final class ChatActivityTask implements Runnable {
    public final int kind;
    public final ChatActivity activity;
    public ChatActivityTask(ChatActivity a, int k) { kind = k; activity = a; }
    @Override public final void run() {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$6liFDcVE86KPOjJa_NoVp5bGq_8(activity); break;
            // Kind 1 calls the instance method load directly rather than a static method.
            case 1: activity.load(); break;
            case 2: ChatActivity.$r8$lambda$8XIYrYLB3Lxj8H2MvyiAnXKzzPQ(activity); break;
            case 3: ChatActivity.$r8$lambda$opJrx7vBvuaV2X8JAYHXJA1bSQo(activity); break;
            case 4: ChatActivity.$r8$lambda$uqAwZ3XmJj2zMQo0_dAw__LRJxg(activity); break;
            case 5: ChatActivity.$r8$lambda$QOy6tdmHdnLk8Juug0YvjsEom_I(activity); break;
            case 6: ChatActivity.$r8$lambda$EktYL_SeShYWhTuEfrxab4BiQRw(activity); break;
            case 7: ChatActivity.$r8$lambda$NNFKlC1A8vUa6JwCF_2MtIYEwqY(activity); break;
            // Kind 8, and any unmatched kind including negatives, runs this default.
            default: ChatActivity.$r8$lambda$oY_Br9yHcte7ezueq4ZupZ9_Pxk(activity); break;
        }
    }
}
