package com.prirorio.app;

// Runnable that passes the captured String to one of ChatActivity's lambda bodies, chosen by kind.
public final class ChatActivityRunnable29 implements Runnable {
    public final int kind;
    public final ChatActivity activity;
    public final String s;

    public ChatActivityRunnable29(ChatActivity activity, String s, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.s = s;
    }

    @Override
    public final void run() {
        // Kind 0 runs the first body; any other value runs the second with the same captured
        // string.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$2msVOmKmQRQ7VYmbHumzJKffzmE(activity, s); break;
            default: ChatActivity.$r8$lambda$m3hiiCC9mN0VkzFZCiYq8ZUeMOw(activity, s); break;
        }
    }
}
