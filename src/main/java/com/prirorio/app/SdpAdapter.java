/*
 * A no-op SdpObserver; CallActivity and its listeners override only the callbacks they need.
 */
package com.prirorio.app;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SdpAdapter implements SdpObserver {
    @Override public void onCreateSuccess(SessionDescription sd) {}
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String error) {}
    @Override public void onSetFailure(String error) {}
}
