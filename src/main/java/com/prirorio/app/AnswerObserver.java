/*
 * Stores the tuned answer as the owner's local SDP, calls refreshEncCode, applies the answer as
 * the local description, then posts it to the peer as a c_answer message.
 */
package com.prirorio.app;

import org.webrtc.SessionDescription;

class AnswerObserver extends SdpAdapter {
    final SdpHandler outer;

    AnswerObserver(SdpHandler o) { outer = o; }

    public void onCreateSuccess(SessionDescription a) {
            SessionDescription tuned = CallActivity.tuned(a);
            outer.owner.localSdp = tuned.description;
            outer.owner.refreshEncCode();
            outer.owner.pc.setLocalDescription(new SdpAdapter(), tuned);
            Net.post(outer.owner.peer, CallActivity.J("t", "c_answer", "sdp", tuned.description));
        }
}
