/*
 * Receives a created SDP answer, tunes it, then stores, applies and posts it to the peer as
 * c_reans, and schedules sender tuning 800 ms later.
 */
package com.prirorio.app;

import org.webrtc.SessionDescription;

class AnswerCreatedListener extends SdpAdapter { final AnswerListener listener; public AnswerCreatedListener(final AnswerListener listener){ this.listener=listener; }
        /**
         * Tuning comes first, so the stored, applied and sent SDP are the same text.
         */
        @Override public void onCreateSuccess(SessionDescription description) { description=CallActivity.tuned(description); listener.activity.localSdp=description.description; listener.activity.refreshEncCode(); listener.activity.pc.setLocalDescription(new SdpAdapter(), description); Net.post(listener.activity.peer, CallActivity.J(new Object[]{"t","c_reans","sdp",description.description})); listener.activity.h.postDelayed(listener.activity::tuneSenders, 800); } }
