/*
 * After the remote offer is set, it switches to the UI thread and, unless the call ended, adds the
 * camera when requested, then creates an answer.
 */
package com.prirorio.app;

import org.webrtc.MediaConstraints;

class AnswerListener extends SdpAdapter { final CallActivity activity; final boolean cam; public AnswerListener(final CallActivity activity, final boolean cam){ this.activity=activity; this.cam=cam; }
    @Override public void onSetSuccess() { activity.runOnUiThread(()->{ if (activity.pc==null || activity.ended) return; if (cam){ activity.addCamera(); activity.route(true);} activity.pc.createAnswer(new AnswerCreatedListener(this), new MediaConstraints()); }); } }
