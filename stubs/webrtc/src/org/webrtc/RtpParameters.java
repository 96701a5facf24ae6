/*
 * Stand-in for org.webrtc.RtpParameters of the native WebRTC media engine, which cannot load here:
 * a sender's encoding limits and degradation preference (one encoding, kept as set).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public Integer maxBitrateBps, minBitrateBps, maxFramerate;
        public Double scaleResolutionDownBy;
    }

    public final List<Encoding> encodings = new ArrayList<>();
    public DegradationPreference degradationPreference = DegradationPreference.BALANCED;

    RtpParameters() { encodings.add(new Encoding()); }
}
