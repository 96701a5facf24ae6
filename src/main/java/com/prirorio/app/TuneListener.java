/*
 * Once a description is set, schedules tuneSenders 800 ms later.
 */
package com.prirorio.app;

class TuneListener extends SdpAdapter { final CallActivity activity; public TuneListener(final CallActivity activity){ this.activity=activity; }
    @Override public void onSetSuccess() { activity.h.postDelayed(activity::tuneSenders, 800); } }
