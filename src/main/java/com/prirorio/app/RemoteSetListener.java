/*
 * Marks the remote description as set, then calls drain on the UI thread.
 */
package com.prirorio.app;

class RemoteSetListener extends SdpAdapter { final CallActivity activity; public RemoteSetListener(final CallActivity activity){ this.activity=activity; }
    @Override public void onSetSuccess() { activity.remoteSet=true; activity.runOnUiThread(() -> { activity.drain(); }); } }
