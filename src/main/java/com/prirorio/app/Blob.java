/*
 * Media blobs for messages and stories. upload() encrypts a file with a fresh key and puts it on the
 * server (whole, or in chunks when large); with no server it gets a mesh-only id. fetch() brings a
 * blob back into Store.mediaFile(id), from the server or, failing that, asks the mesh for it and
 * remembers it as wanted. Over the mesh every chunk is encrypted on its own with the blob key, so
 * chunks from different answers fit together. serviceWants() re-asks on each new mesh link.
 */
package com.prirorio.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class Blob {
    private Blob() {}

    static final int WHOLE_MAX = 8 * 1024 * 1024;   // larger blobs go up in chunks
    static final int SRV_CHUNK = 1024 * 1024;
    static final int MESH_CHUNK = 48 * 1024;
    /** Chunks received over the mesh, per blob id. */
    static final Map<String, byte[][]> parts = new HashMap<>();

    /** Returns {blob id, key}. */
    static String[] upload(String id, byte[] plain) {
        String key = Crypto.newKey();
        byte[] enc = Crypto.encB(key, plain);
        String bid = null;
        if (Conn.authed) {
            try {
                if (enc.length <= WHOLE_MAX) bid = Conn.putBlob(enc);
                else {
                    bid = Conn.blobInit(enc.length);
                    for (int off = 0; off < enc.length; off += SRV_CHUNK)
                        Conn.blobChunkPut(bid, off, Arrays.copyOfRange(enc, off, Math.min(enc.length, off + SRV_CHUNK)));
                }
            } catch (IOException e) { bid = null; }
        }
        if (bid == null) bid = "m:" + Crypto.hex(Crypto.rnd(12), 12);
        remember("blob_s", bid, id, key, "");
        return new String[]{bid, key};
    }

    /** Brings blob bid into Store.mediaFile(id) in the background, then pings chat. */
    static void fetch(String id, String bid, String key, String chat) {
        remember("blob_w", bid, id, key, chat);
        new Thread(() -> { if (!fromServer(bid)) Mesh.sendBlobReq(bid); }).start();
    }

    static boolean fromServer(String bid) {
        JSONObject w = map("blob_w").optJSONObject(bid);
        if (w == null || bid.startsWith("m:") || !Conn.authed) return false;
        try {
            byte[] enc;
            if (bid.startsWith("nx:")) enc = Conn.getBlob(bid);
            else {
                long size = Conn.blobStat(bid);
                File part = new File(Store.mediaFile(w.optString("id")).getPath() + ".part");
                try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                    for (long off = raf.length(); off < size; off = raf.length()) {
                        byte[] c = Conn.blobChunkGet(bid, off, (int) Math.min(SRV_CHUNK, size - off));
                        if (c.length == 0) return false;
                        raf.seek(off); raf.write(c);
                    }
                }
                enc = Net.readAll(part);
                part.delete();
            }
            done(bid, w, Crypto.decB(w.optString("key"), enc));
            return true;
        } catch (FileNotFoundException gone) {
            return false;
        } catch (Exception e) { return false; }
    }

    static void done(String bid, JSONObject w, byte[] plain) throws IOException {
        Store.writeMedia(w.optString("id"), plain);
        forget("blob_w", bid);
        remember("blob_s", bid, w.optString("id"), w.optString("key"), "");
        Net.ping(w.optString("chat"));
    }

    /** On a new mesh link: fetch what is still wanted, from the server or the mesh. */
    static void serviceWants() {
        try {
            JSONObject w = map("blob_w");
            for (Iterator<String> it = w.keys(); it.hasNext(); ) {
                String bid = it.next();
                if (!fromServer(bid)) Mesh.sendBlobReq(bid);
            }
        } catch (Throwable ignored) {}
    }

    /** A mesh peer asks for a blob we hold: answer with its chunks (or just chunk ci). */
    static void onReq(String bid, String to, int ci) throws Exception {
        JSONObject s = map("blob_s").optJSONObject(bid);
        if (s == null) return;
        File f = Store.mediaFile(s.optString("id"));
        if (!f.exists()) return;
        byte[] plain = Net.readAll(f);
        int n = Math.max(1, (plain.length + MESH_CHUNK - 1) / MESH_CHUNK);
        for (int i = 0; i < n; i++) {
            if (ci >= 0 && i != ci) continue;
            byte[] c = Arrays.copyOfRange(plain, i * MESH_CHUNK, Math.min(plain.length, (i + 1) * MESH_CHUNK));
            Mesh.sendBlobChunk(to, bid, ci, i, n, Base64.encodeToString(Crypto.encB(s.optString("key"), c), Base64.NO_WRAP));
        }
    }

    /** A chunk of a blob we want: keep it; when all are in, store the media. */
    static void onChunk(JSONObject env) throws Exception {
        String bid = env.optString("bdat");
        JSONObject w = map("blob_w").optJSONObject(bid);
        int i = env.optInt("i", -1), n = env.optInt("n", 0);
        if (w == null || n < 1 || n > 4096 || i < 0 || i >= n) return;
        byte[] c = Crypto.decB(w.optString("key"), Base64.decode(env.optString("d"), Base64.NO_WRAP));
        byte[] all;
        synchronized (parts) {
            byte[][] p = parts.get(bid);
            if (p == null || p.length != n) parts.put(bid, p = new byte[n][]);
            p[i] = c;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (byte[] x : p) { if (x == null) return; o.write(x); }
            parts.remove(bid);
            all = o.toByteArray();
        }
        done(bid, w, all);
    }

    static synchronized JSONObject map(String k) {
        try { return new JSONObject(Store.s(k, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    static synchronized void remember(String k, String bid, String id, String key, String chat) {
        try {
            JSONObject m = map(k);
            m.put(bid, new JSONObject().put("id", id).put("key", key).put("chat", chat));
            // keep the newest 300
            while (m.length() > 300) m.remove(m.keys().next());
            Store.ps(k, m.toString());
        } catch (Exception ignored) {}
    }

    static synchronized void forget(String k, String bid) {
        JSONObject m = map(k);
        if (m.remove(bid) != null) Store.ps(k, m.toString());
    }
}
