/*
 * Carries one JSONObject until run, where kind picks the consumer: 0 goes to Net.sendEnvelopeAsync
 * and any other value goes to DevSec.handleJson.
 */
package com.prirorio.app;

import org.json.JSONObject;

public final class JsonTask implements Runnable {
    public final JSONObject object;
    public final int kind;

    public JsonTask(JSONObject object, int kind) {
        this.object = object; this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Net.sendEnvelopeAsync(object);
                break;
            default:
                DevSec.handleJson(object);
        }
    }
}
