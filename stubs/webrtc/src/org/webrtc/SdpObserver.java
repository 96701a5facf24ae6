/*
 * Stand-in for org.webrtc.SdpObserver of the native WebRTC media engine, which cannot load here:
 * the callbacks of createOffer/createAnswer and set*Description (see PeerConnection).
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sd);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
