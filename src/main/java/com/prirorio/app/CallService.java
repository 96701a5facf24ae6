/*
 * A foreground service held during a call, showing an ongoing notification whose tap reopens the
 * call screen for the given peer.
 */
package com.prirorio.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class CallService extends Service {
    @Override public IBinder onBind(Intent i){ return null; }
    @Override public int onStartCommand(Intent in,int f,int s){
        NetService.channels(this);
        String peer=in==null?"":in.getStringExtra("peer");
        Intent open=new Intent(this,CallActivity.class).putExtra("peer",peer);
        // With a fixed request code and UPDATE_CURRENT, each start replaces the extras of the
        // previous pending intent.
        PendingIntent pi=PendingIntent.getActivity(this,43,open.putExtra("in",false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        boolean video=in!=null&&in.getBooleanExtra("video",false);
        Notification n=NetService.nb(this,"mnm_bg").setContentTitle(getString(R.string.app_name)).setContentText(getString(video?R.string.video_call:R.string.call_log)).setSmallIcon(android.R.drawable.sym_call_outgoing).setContentIntent(pi).setOngoing(true).build();
        // On API 30+, it declares the microphone type, plus camera for video; if startForeground
        // throws, the service stops itself.
        try { if(Build.VERSION.SDK_INT>=30) startForeground(2,n,android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE|(video?android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA:0)); else startForeground(2,n);}catch(Exception e){stopSelf();}
        // The system does not restart it after killing it.
        return START_NOT_STICKY;
    }
}
