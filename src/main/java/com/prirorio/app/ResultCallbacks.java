/*
 * Plays four callback roles at once: WebRTC stats delivery, a Sessions.Auth check, a Net.L status
 * listener and an activity result receiver. Each call is forwarded to a handler for owner. Each
 * method casts owner to the type its chosen handler expects. An instance must therefore be built
 * with a kind and owner that suit the role it is registered for, or the call fails with
 * ClassCastException.
 */
package com.prirorio.app;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class ResultCallbacks implements RTCStatsCollectorCallback, Sessions.Auth, Net.L, ActivityResultCallback {
    public final Object owner;
    /**
     * Each method reads kind on its own scale: stats tests 1, check tests 0 and onActivityResult
     * tests 5 to 7. Each default branch takes every other value, so the same number selects
     * different handlers in different methods.
     */
    public final int kind;

    public ResultCallbacks(int kind, Object owner) {
        this.owner = owner; this.kind = kind;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        switch (kind) {
            case 1:
                CallActivity.CreateCallback.onStats((CallActivity.CreateCallback) owner, report);
                break;
            default:
                CallActivity.Sampler.onSample((CallActivity.Sampler) owner, report);
        }
    }

    @Override
    public String check(byte[] data, Sessions.Opened p) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        switch (kind) {
            case 0:
                return Net.checkSealed((JSONObject[]) owner, data, p);
            default:
                return Net.checkSecret((String) owner, data, p);
        }
    }

    @Override
    public void changed(String status) {
        // Ignores kind, so owner must be a PublicActivity whenever this instance is used as a
        // status listener.
        PublicActivity.onStatusChanged((PublicActivity) owner, status);
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 5:
                ((LoginActivity) owner).onGoogle((ActivityResult) result);
                break;
            case 6:
                ((ManageActivity) owner).savePhoto((Uri) result);
                break;
            case 7:
                MediaSendActivity.onLaunchResult((MediaSendActivity) owner, (ActivityResult) result);
                break;
            // Any kind other than 5, 6 or 7 lands here and needs a StoriesActivity owner and a Uri
            // result.
            default:
                ((StoriesActivity) owner).onStoryPhoto((Uri) result);
        }
    }
}
