/*
 * Defers a call that takes one name and a boolean flag: kind 0 runs Net.sendFlushAsync, and any
 * other kind runs Net.sendPolicyAsync with the same two values.
 */
package com.prirorio.app;

public final class StringFlagTask implements Runnable {
    public final String name;
    public final boolean off;
    public final int kind;

    public StringFlagTask(String name, int kind, boolean off) {
        this.name = name; this.kind = kind; this.off = off;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Net.sendFlushAsync(name, off);
                break;
            default:
                Net.sendPolicyAsync(name, off);
        }
    }
}
