/*
 * Defers a Net call that takes a sealed string and a JSONObject. Kind 0 calls Net.sendAckAsync, 1
 * calls Net.sendLiveAsync, and anything else calls Net.sendMessageAsync.
 */
package com.prirorio.app;

import org.json.JSONObject;

public final class JsonStringTask implements Runnable {
    public final String sealed;
    public final JSONObject bar;
    public final int kind;

    /**
     * The two-argument constructor fixes kind at 1, so tasks built this way always take the
     * sendLiveAsync branch.
     */
    public JsonStringTask(String sealed, JSONObject bar) {
        this.sealed = sealed; this.bar = bar; this.kind = 1;
    }

    public JsonStringTask(String sealed, JSONObject bar, int kind) {
        this.sealed = sealed; this.bar = bar; this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Net.sendAckAsync(sealed, bar);
                break;
            case 1:
                Net.sendLiveAsync(sealed, bar);
                break;
            default:
                Net.sendMessageAsync(sealed, bar);
        }
    }
}
