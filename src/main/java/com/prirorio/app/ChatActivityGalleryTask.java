/*
 * A Runnable with no kind switch. It stores the gallery's two lists, the size array and four views
 * at construction. On run it passes these, with the activity, unchanged and in the same order to
 * one static ChatActivity method.
 */
package com.prirorio.app;

import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/** Runnable that hands the gallery captures to ChatActivity. */
public final class ChatActivityGalleryTask implements Runnable {
    public final ChatActivity activity;
    public final ArrayList photos;
    /**
     * Only the array reference is stored, so any writes other holders make to the array before run
     * are what the method sees.
     */
    public final int[] sizes;
    public final ChatActivity.GalleryImageView gallery;
    public final TextView title, subtitle;
    public final ArrayList items;
    public final HorizontalScrollView scroll;
    public ChatActivityGalleryTask(ChatActivity a, ArrayList ph, int[] sz, ChatActivity.GalleryImageView g,
                            TextView t, TextView s, ArrayList it, HorizontalScrollView sc) {
        activity = a; photos = ph; sizes = sz; gallery = g; title = t; subtitle = s; items = it; scroll = sc;
    }
    @Override public final void run() {
        ChatActivity.$r8$lambda$axDqW61dd20xrQj5p8ojcHkFT7g(activity, photos, sizes, gallery, title, subtitle, items, scroll);
    }
}
