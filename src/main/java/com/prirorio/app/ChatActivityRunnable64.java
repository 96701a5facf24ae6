/*
 * Runs a single ChatActivity method with the gallery state captured at construction; with no kind
 * field, every instance makes the same call.
 */
package com.prirorio.app;

import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;

// Runnable carrying the gallery views and lists for a ChatActivity lambda body.
public final class ChatActivityRunnable64 implements Runnable {
    public final ChatActivity activity;
    public final ArrayList list;
    public final int[] ints;
    public final ChatActivity.GalleryImageView imageView;
    public final TextView title;
    public final TextView subtitle;
    public final ArrayList list1;
    public final HorizontalScrollView scrollView;

    /**
     * Keeps the references exactly as given, so changes made to the lists or the int array after
     * construction are visible when run executes.
     */
    public ChatActivityRunnable64(ChatActivity activity, ArrayList list, int[] ints, ChatActivity.GalleryImageView imageView, TextView title, TextView subtitle, ArrayList list1, HorizontalScrollView scrollView) {
        this.activity = activity;
        this.list = list;
        this.ints = ints;
        this.imageView = imageView;
        this.title = title;
        this.subtitle = subtitle;
        this.list1 = list1;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Arguments go out in constructor order, and the target receives the same objects rather
        // than snapshots.
        ChatActivity.$r8$lambda$qrwIRnhVKcVUyS4rzpy8ifKF7PY(activity, list, ints, imageView, title, subtitle, list1, scrollView);
    }
}
