/*
 * Once the remote description is set, sets remoteSet, runs owner.drain() on the UI thread and
 * creates an answer handled by AnswerObserver.
 */
package com.prirorio.app;

import org.webrtc.MediaConstraints;

class SdpHandler extends SdpAdapter {
    final CallActivity owner;

    SdpHandler(CallActivity o) { owner = o; }

    private void drainQueue() { owner.drain(); }

    public void onSetSuccess() {
            owner.remoteSet = true; owner.runOnUiThread(() -> drainQueue());
            owner.pc.createAnswer(new AnswerObserver(this), new MediaConstraints());
        }
}
