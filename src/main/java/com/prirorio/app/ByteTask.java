/*
 * Defers either a mesh binary handler or a page compose call, and each takes a received count. The
 * constructor used fixes kind, and run casts text and binary back to the types that constructor
 * was given.
 */
package com.prirorio.app;

import android.widget.FrameLayout;

public final class ByteTask implements Runnable {
    public final int kind, received;
    // text is a room String for kind 0 and the activity for kind 1; binary is a byte[] or a FrameLayout.
    public final Object text, binary;

    public ByteTask(String room, int received, byte[] binary) {
        this.text = room; this.received = received; this.binary = binary; this.kind = 0;
    }

    public ByteTask(PageActivity text, FrameLayout frame, int received) {
        this.text = text; this.binary = frame; this.received = received; this.kind = 1;
    }

    @Override
    public void run() {
        // The constructors only ever set kind to 0 or 1, so the default branch serves only kind 1.
        switch (kind) {
            case 0:
                Net.handleMeshBinary((String) text, received, (byte[]) binary);
                break;
            default:
                PageActivity.composeInto((PageActivity) text, (FrameLayout) binary, received);
        }
    }
}
