/*
 * Provides one raw Comparator whose kind selects the static compare method. Each branch casts both
 * arguments, so the sorted elements must match kind: for example, 0 sorts Strings, 3 sorts long
 * arrays, and any value above 3 sorts JSONObjects.
 */
package com.prirorio.app;

import java.util.Comparator;

import org.json.JSONObject;

public final class ComparatorTask implements Comparator {
    public final int kind;

    public ComparatorTask(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0:
                return Net.compareRooms((String) o1, (String) o2);
            case 1:
                return ChatsWidgetService.Factory.compareItems((ChatsWidgetService.Item) o1, (ChatsWidgetService.Item) o2);
            case 2:
                return Icons.compareNames((String) o1, (String) o2);
            case 3:
                return MainActivity.compareStamps((long[]) o1, (long[]) o2);
            default:
                return PublicActivity.compareEntries((JSONObject) o1, (JSONObject) o2);
        }
    }
}
