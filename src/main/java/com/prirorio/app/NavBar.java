/*
 * The bottom navigation bar: chats, contacts, stories and settings, the selected tab in the accent
 * colour. A tap on another tab opens its screen; chats returns to the home screen.
 */
package com.prirorio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NavBar {
    static final Class<?>[] SCREENS = {MainActivity.class, ContactsActivity.class, StoriesActivity.class, SettingsActivity.class};

    public static LinearLayout build(Activity a, int tab) {
        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(UI.CARD);
        String[] names = {a.getString(R.string.chats), Tx.s(a, "Контакти", "Contacts"), a.getString(R.string.stories), a.getString(R.string.settings)};
        for (int i = 0; i < names.length; i++) {
            final int t = i;
            TextView v = UI.tv(a, names[i], 13, i == tab ? UI.ACC : UI.GRAY, i == tab);
            v.setGravity(Gravity.CENTER);
            v.setOnClickListener(x -> {
                if (t == tab) return;
                Intent in = new Intent(a, SCREENS[t]);
                if (t == 0) in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                a.startActivity(in);
                if (!(a instanceof MainActivity)) a.finish();
            });
            bar.addView(v, new LinearLayout.LayoutParams(0, -1, 1f));
        }
        return bar;
    }

    public static int height(Context c) { return UI.dp(c, 56); }
}
