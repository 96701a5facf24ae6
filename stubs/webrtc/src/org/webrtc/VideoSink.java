/*
 * Stand-in for org.webrtc.VideoSink of the native WebRTC media engine, which cannot load here:
 * something a video track is shown on. No frames flow in this stand-in.
 */
package org.webrtc;

public interface VideoSink {}
