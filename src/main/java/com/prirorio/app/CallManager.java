/*
 * Routes incoming call signalling for a single active call. onSignal first rebuilds chunked
 * messages through assemble, drops stale or repeated offers and answers disallowed ones with
 * c_bye. It then forwards the message to the current CallActivity on its UI thread. If no call is
 * running, it queues an offer and that caller's ICE candidates in pending and launches the
 * incoming-call screen.
 */
package com.prirorio.app;

import android.content.Intent;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;

import org.json.JSONObject;

public class CallManager {
    /**
     * Volatile so that other threads read the latest call screen.
     */
    static volatile CallActivity cur;
    /**
     * Holds an offer and any later ICE candidates from pendingFrom that arrived before a call
     * screen existed.
     */
    static final List<JSONObject> pending = new ArrayList<>();
    static String pendingFrom;
    static String lastOfferFrom=""; static long lastOffer;
    static final Map<String,String[]> pendingChunks=new HashMap<>(); static final Map<String,Long> pendingChunkTimes=new HashMap<>(); static final Set<String> doneCid=new HashSet<>();
    /**
     * Stores chunk ci of cn under sender|cid and returns null until every chunk is present. The
     * parts are then joined in index order, decoded as URL-safe unpadded Base64, inflated as raw
     * deflate, and placed in sdp with the chunk fields removed.
     */
    public static JSONObject assemble(String from, JSONObject o){ try{
            // Allows 1 to 40 chunks; cn=3 accepts ci 0..2.
            String cid=o.getString("cid"); int n=o.getInt("cn"), i=o.getInt("ci"); if(n<1||n>40||i<0||i>=n) return null; String key=from+"|"+cid;
            // Partial messages older than 90 s are discarded on each call.
            long now=System.currentTimeMillis(); for(Iterator<Map.Entry<String,Long>>it=pendingChunkTimes.entrySet().iterator();it.hasNext();){ Map.Entry<String,Long>e=it.next(); if(now-e.getValue()>90000){ pendingChunks.remove(e.getKey()); it.remove(); }
            }
            // A completed key is rejected, which blocks replays; a different cn for the same key
            // starts collection over.
            if(doneCid.contains(key)) return null; String[] parts=pendingChunks.get(key); if(parts==null||parts.length!=n){ parts=new String[n]; pendingChunks.put(key,parts); pendingChunkTimes.put(key,now);} parts[i]=o.getString("zd");
            // The completed-key set is cleared once it passes 60 entries, which bounds memory but
            // forgets older keys.
            StringBuilder sb=new StringBuilder(); for(String p:parts){ if(p==null) return null; sb.append(p); } pendingChunks.remove(key); pendingChunkTimes.remove(key); if(doneCid.size()>60)doneCid.clear(); doneCid.add(key);
            byte[] raw=Base64.decode(sb.toString(), Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP); Inflater inf=new Inflater(true); inf.setInput(raw); ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buf=new byte[4096];
            // Inflation stops when output exceeds 98304 bytes or the inflater needs input or a
            // dictionary; end() frees the inflater.
            try{ while(!inf.finished()){ int c=inf.inflate(buf); if(c<=0&&(inf.needsInput()||inf.needsDictionary()))break; out.write(buf,0,c); if(out.size()>98304)break; } } finally { inf.end(); }
            JSONObject u=new JSONObject(o.toString()); u.remove("cid"); u.remove("ci"); u.remove("cn"); u.remove("zd"); u.put("sdp",new String(out.toByteArray(),"UTF-8")); return u;
        } catch(Exception e){ return null; } }

    public static synchronized void onSignal(String from, JSONObject msg) {
        try {
            if (msg.has("cn")) msg = assemble(from, msg);
            if(msg == null) return; // waiting chunks or invalid/replayed
            // Drops messages whose ts is more than 60 s old; a missing ts reads as 0 and is always
            // dropped.
            if(System.currentTimeMillis()-msg.optLong("ts")>60000) return; String t = msg.getString("t");
            // An offer with the same ts and sender as the previous offer is treated as a
            // duplicate.
            if(t.equals("c_offer")){ long ts=msg.optLong("ts"); if(ts==lastOffer&&from.equals(lastOfferFrom)) return; lastOffer=ts; lastOfferFrom=from; }
            if (t.equals("c_offer") && !Store.callAllowed(from)) {
                Net.post(from, new JSONObject().put("t", "c_bye")); return;
            }
            if (t.equals("c_offer") && !Net.callsOk()) {
                Net.post(from, new JSONObject().put("t", "c_bye")); return;
            }
            final JSONObject s = msg;
            CallActivity a = cur;
            if (a != null && !a.ended) {
                if (t.equals("c_offer")) {
                    // Decline offers from another peer while a call is in progress
                    if (!from.equals(a.peer)) { Net.post(from, new JSONObject().put("t", "c_bye")); return; }
                    if (a.incoming) { a.runOnUiThread(() -> a.signal(s)); return; }
                    // When both sides offer at once and nothing is set or connected yet, the side
                    // whose id compares greater yields and answers the incoming offer; the other
                    // ignores it.
                    if (!a.remoteSet && !a.connectedOnce) {
                        if (Store.id().compareTo(from) > 0) { a.runOnUiThread(() -> a.yieldTo(s)); return; }
                    }
                    return;
                }
                // Signals from anyone but the current peer are ignored.
                if (!from.equals(a.peer)) return;
                a.runOnUiThread(() -> a.signal(s)); return;
            }
            if (t.equals("c_offer")) {
                // A new offer replaces anything already pending.
                pending.clear(); pending.add(s); pendingFrom = from;
                boolean video = s.optInt("vid")==1;
                NetService.callNotify(Store.ctx, from, video);
                Store.ctx.startActivity(new Intent(Store.ctx, CallActivity.class).putExtra("peer", from).putExtra("in", true).putExtra("video", video).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (t.equals("c_ice") && !pending.isEmpty() && from.equals(pendingFrom)) {
                pending.add(s);
            } else if (t.equals("c_bye") && !pending.isEmpty() && from.equals(pendingFrom)) {
                // A bye that arrives before the call screen takes over counts as a missed call:
                // the notification is cancelled, the call is logged and the caller is pinged.
                pending.clear(); NetService.callCancel(Store.ctx); Store.addSys(from, "missed"); Net.ping(from);
            }
        } catch (Exception ignored) {}
    }
}
