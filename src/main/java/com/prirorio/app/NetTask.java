/*
 * Holds the arguments of one network send until a thread runs it, then passes them unchanged to
 * one of two static Net send methods chosen by kind.
 */
package com.prirorio.app;

import android.net.Uri;

public final class NetTask implements Runnable {
    public final String name, host, path, token, title, body;
    // Holds a byte[] for kind 0 and a Uri otherwise.
    public final Object data;
    public final int ms, attempt;
    public final boolean boolArg;
    /**
     * Selects the branch in run: 0 sends data as bytes, and every other value, not just 1, takes
     * the Uri branch.
     */
    public final int kind;

    public NetTask(String name, Object data, String host, String path, int ms, String token, int attempt, boolean boolArg, String title, String body, int kind) {
        this.name = name; this.data = data; this.host = host; this.path = path; this.ms = ms; this.token = token; this.attempt = attempt; this.boolArg = boolArg; this.title = title; this.body = body; this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // This cast throws ClassCastException if a kind 0 task was built with anything but
                // a byte array in data.
                Net.sendJsonAsync(name, (byte[]) data, host, path, ms, token, attempt, boolArg, title, body);
                break;
            default:
                Net.sendUriAsync(name, (Uri) data, host, path, ms, token, attempt, boolArg, title, body);
        }
    }
}
