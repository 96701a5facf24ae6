/*
 * Shows a floating overlay bubble for the ongoing call with the peer's initial, an elapsed-time
 * label and a hang-up button. All state is static and lives on the main looper: show builds the
 * view once and starts a one-second tick, update refreshes the timer or hides the bubble once the
 * call is gone, and hide removes the view and stops the tick. Tapping the bubble reopens the call
 * screen, and dragging moves it and saves the position.
 */
package com.prirorio.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class CallBubble {
    private CallBubble(){}
    private static final Handler h = new Handler(Looper.getMainLooper());
    private static WindowManager wm; private static WindowManager.LayoutParams lp; private static View view; private static TextView tvTime;
    /**
     * Reschedules itself only while a view exists; when update calls hide, view becomes null and
     * the loop stops.
     */
    private static final Runnable tick = new Runnable(){ @Override public void run(){ update(); if (view!=null) h.postDelayed(this, 1000);} };
    public static boolean canShow(Context c){ return Settings.canDrawOverlays(c); }
    /**
     * NEW_TASK lets this open the overlay-permission screen from a non-activity context; failures
     * are ignored.
     */
    public static void askPermission(Context c){ try{ c.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+c.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }catch(Exception ignored){} }
    public static void show(Context ctx){
        final Context app=ctx.getApplicationContext();
        // Returns early if a bubble is already shown, permission is missing or no call is current,
        // so at most one bubble exists.
        if (view != null || !canShow(app) || CallManager.cur==null) return;
        try{ wm=(WindowManager)app.getSystemService(Context.WINDOW_SERVICE);
            // The scale is a percentage; 100 gives a 48 dp row with 5 dp padding, and 50 gives 24
            // dp with 3 dp (2.5 rounded).
            float s = Look.bubPct()/100f;
            int bg=Look.bubColor(), fg=Look.light(bg)?0xFF0A0F0C:0xFFFFFFFF, height=UI.dp(app, Math.round(48*s));
            int pad=UI.dp(app, Math.round(5*s));
            LinearLayout row=new LinearLayout(app); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(pad,pad,pad,pad); row.setBackground(UI.rr(app,bg,10+Math.round(30*s))); row.setElevation(UI.dp(app,6));
            CallActivity cur=CallManager.cur;
            // Taking the first code point keeps a surrogate-pair character whole; an empty name
            // shows "?".
            String un=cur==null?"":Store.display(app,cur.peer), init=un.isEmpty()?"?":un.substring(0,un.offsetByCodePoints(0,1)).toUpperCase(Locale.ROOT);
            // The avatar square is height minus both paddings, so it fills the row height.
            TextView av=UI.tv(app,init,16*s,UI.DARKTXT,true); av.setGravity(Gravity.CENTER); av.setBackground(UI.rr(app,UI.ACC,40)); row.addView(av,new LinearLayout.LayoutParams(height-pad*2,height-pad*2));
            tvTime=UI.tv(app,"…",16*s,fg,true); tvTime.setGravity(Gravity.CENTER); tvTime.setPadding(UI.dp(app,10),0,UI.dp(app,10),0); row.addView(tvTime);
            View end=Icons.button(app,Icons.HANGUP,Math.round(40*s),true,0xFFE53935,0xFFFFFFFF); end.setOnClickListener(v->{ CallActivity c=CallManager.cur; hide(); if (c!=null) c.end(true); }); row.addView(end);
            // Not focusable and not touch-modal, so keys and touches outside the bubble reach the
            // apps beneath; position defaults to 12,90 dp.
            lp=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT); lp.gravity=Gravity.TOP|Gravity.START; lp.x=Store.i("bub_x",UI.dp(app,12)); lp.y=Store.i("bub_y",UI.dp(app,90));
            // Drag moves the bubble (position persisted); a tap reopens the call screen.
            int touch=UI.dp(app,6); final float[] dx=new float[4]; final boolean[] drag=new boolean[1];
            // dx holds the down point and the starting lp.x/lp.y. Movement within the 6 dp slop
            // still counts as a tap. Past it, the bubble follows the finger, clamped to the
            // screen: at width 1080 with a 300 px view, x stays in 0..780. Only drags save the
            // position.
            row.setOnTouchListener((v,e)->{ switch(e.getActionMasked()){ case MotionEvent.ACTION_DOWN: dx[0]=e.getRawX();dx[1]=e.getRawY();dx[2]=lp.x;dx[3]=lp.y;drag[0]=false;return true; case MotionEvent.ACTION_MOVE: float mx=e.getRawX()-dx[0], my=e.getRawY()-dx[1]; if (!drag[0]&&Math.abs(mx)<touch&&Math.abs(my)<touch) return true; drag[0]=true; DisplayMetrics m=app.getResources().getDisplayMetrics(); lp.x=Math.max(0,Math.min(m.widthPixels-v.getWidth(),Math.round(dx[2]+mx))); lp.y=Math.max(0,Math.min(m.heightPixels-v.getHeight(),Math.round(dx[3]+my))); try{ wm.updateViewLayout(view,lp);}catch(Exception ignored){} return true; case MotionEvent.ACTION_UP: if (drag[0]){ Store.pi("bub_x",lp.x);Store.pi("bub_y",lp.y);} else openCall(app); return true; } return false; });
            // If addView throws, the catch resets view so a later show can try again.
            view=row; wm.addView(view,lp); update(); h.postDelayed(tick,1000);
        } catch(Exception e){ view=null; } }
    /**
     * With no current call it only hides the bubble.
     */
    public static void openCall(Context app){ CallActivity c=CallManager.cur; if (c==null){ hide(); return; } try{ app.startActivity(new Intent(app,CallActivity.class).putExtra("peer",c.peer).putExtra("in",false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); }catch(Exception ignored){} }
    public static void hide(){ h.removeCallbacks(tick); if (view!=null){ try{ wm.removeView(view);}catch(Exception ignored){} view=null; tvTime=null; } }
    /**
     * Shows "…" until the call first connects, then minutes:seconds since connT; for example, 125
     * s gives 2:05, and minutes never wrap into hours.
     */
    public static void update(){ CallActivity c=CallManager.cur; if (view==null) return; if (c==null||c.ended){ hide(); return; } if (tvTime==null) return; if (!c.connectedOnce) tvTime.setText("…"); else { long s=(SystemClock.elapsedRealtime()-c.connT)/1000; tvTime.setText(String.format(Locale.US,"%d:%02d",s/60,s%60)); } }
}
