/*
 * Trims a video to a start and end chosen on two seek bars and returns the resulting file path
 * through the "out" result extra. Both bars run from 0 to the clip length in milliseconds, and
 * every user drag keeps a 400 ms minimum gap, refreshes the time label and seeks the preview to
 * the start. Done returns the input path unchanged when the range covers nearly the whole clip;
 * otherwise trim copies the selected samples into outPath on a worker thread and the result is set
 * back on the UI thread.
 */
package com.prirorio.app;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.nio.ByteBuffer;

public class VideoEditActivity extends BaseAct {
    String inPath, outPath;
    VideoView videoView; SeekBar from, to; TextView label;
    /**
     * Clip length in milliseconds, at least 1000, used as the max of both bars so progress values
     * are milliseconds.
     */
    int dur;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        inPath = getIntent().getStringExtra("in"); outPath = getIntent().getStringExtra("out");
        // Missing extras or a missing input file end the screen at once with the default cancelled
        // result.
        if (inPath == null || outPath == null || !new File(inPath).exists()) { finish(); return; }
        // The floor keeps the bars usable when durationMs returns 0 because metadata could not be
        // read.
        dur = Math.max(durationMs(inPath), 1000);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UI.BG);
        LinearLayout bar = topBar(this, R.string.video);
        View done = UI.circle(this, "\u2714", true, 52); done.setOnClickListener(v -> { v.setEnabled(false); done(); });
        bar.addView(done); root.addView(bar);
        videoView = new VideoView(this);
        videoView.setVideoPath(inPath);
        // Once the player is ready it shows the frame at the current start point.
        videoView.setOnPreparedListener(mp -> videoView.seekTo(from.getProgress()));
        root.addView(videoView, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout ctl = new LinearLayout(this); ctl.setOrientation(LinearLayout.VERTICAL);
        ctl.setPadding(UI.dp(this,16), UI.dp(this,8), UI.dp(this,16), UI.dp(this,16));
        label = UI.tv(this, "", 14, 0xFF9A9A9A, false); ctl.addView(label);
        ctl.addView(UI.tv(this, getString(R.string.vid_from), 13, 0xFFFFFFFF, false));
        from = bar();
        ctl.addView(from);
        ctl.addView(UI.tv(this, getString(R.string.vid_to), 13, 0xFFFFFFFF, false));
        // from starts at 0 and to at dur, so the initial range is the whole clip.
        to = bar(); to.setProgress(dur);
        ctl.addView(to);
        View prev = UI.btn(this, "\u25B6", false); prev.setOnClickListener(v -> preview()); ctl.addView(prev);
        root.addView(ctl);
        setContentView(root); paint();
    }

    /** An editor's top bar: ✕ (ends with the cancelled result) and the title "Edit · what". */
    static LinearLayout topBar(BaseAct a, int what) {
        LinearLayout bar = new LinearLayout(a); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UI.dp(a,12), UI.dp(a,8), UI.dp(a,12), UI.dp(a,8));
        TextView x = UI.tv(a, "\u2715", 26, 0xFFFFFFFF, true);
        x.setPadding(UI.dp(a,10), UI.dp(a,6), UI.dp(a,20), UI.dp(a,6));
        x.setOnClickListener(v -> { a.setResult(RESULT_CANCELED); a.finish(); });
        bar.addView(x);
        bar.addView(UI.tv(a, a.getString(R.string.edit) + " · " + a.getString(what), 18, 0xFFFFFFFF, true),
            new LinearLayout.LayoutParams(0, -2, 1f));
        return bar;
    }

    public SeekBar bar() {
        SeekBar s = new SeekBar(this); s.setMax(dur);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Programmatic setProgress calls arrive with user false and return here, so the
            // setProgress calls inside clamp do not re-enter this handler.
            public void onProgressChanged(SeekBar s, int v, boolean user) {
                if (!user) return;
                clamp(); paint();
                try { videoView.seekTo(from.getProgress()); } catch (Exception ignored) { }
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        });
        return s;
    }

    /**
     * Keeps to at least 400 ms after from. Example with dur 10000: from 3000 and to 3100 moves to
     * to 3400; from 9800 and to 9900 cannot push to past dur, so from becomes 9500.
     */
    public void clamp() {
        if (to.getProgress() - from.getProgress() < 400) {
            if (from.getProgress() + 400 <= dur) to.setProgress(from.getProgress() + 400);
            else from.setProgress(Math.max(0, to.getProgress() - 400));
        }
    }

    public void paint() {
        label.setText(fmt(from.getProgress()) + "  —  " + fmt(to.getProgress()));
    }

    /**
     * Plays from the start point and polls every 120 ms, pausing once the position reaches the end
     * captured at tap time; polling stops when playback is no longer running.
     */
    public void preview() {
        videoView.seekTo(from.getProgress()); videoView.start();
        videoView.setOnCompletionListener(mp -> { });
        int end = to.getProgress();
        videoView.postDelayed(new Runnable() { public void run() {
            if (!videoView.isPlaying()) return;
            if (videoView.getCurrentPosition() >= end) videoView.pause();
            else videoView.postDelayed(this, 120);
        }}, 120);
    }

    public void done() {
        int s = from.getProgress(), e = to.getProgress();
        // Within 300 ms of both ends counts as untrimmed. With dur 12000, s 200 and e 11800 return
        // the input path with no copying.
        if (s <= 300 && e >= dur - 300) {
            setResult(RESULT_OK, new Intent().putExtra("out", inPath));
            finish(); return;
        }
        new Thread(() -> {
            // Milliseconds become microseconds in long arithmetic; in int, 40 minutes (2,400,000
            // ms) would overflow at 2.4e9.
            boolean ok = trim(inPath, outPath, s * 1000L, e * 1000L);
            runOnUiThread(() -> {
                // Any trim failure shows the too_big message and returns a cancelled result.
                if (!ok) { Toast.makeText(this, R.string.too_big, Toast.LENGTH_SHORT).show(); setResult(RESULT_CANCELED); }
                else setResult(RESULT_OK, new Intent().putExtra("out", outPath));
                finish();
            });
        }).start();
    }

    @Override public boolean canRecreate() { return false; }

    /**
     * Returns 0 when the duration metadata is absent or any step throws, and always releases the
     * retriever.
     */
    public static int durationMs(String p) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try { r.setDataSource(p); String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Integer.parseInt(d); }
        catch (Exception e) { return 0; } finally { try { r.release(); } catch (Exception ig) {} }
    }

    public static String fmt(int ms) {
        // Example: 75500 ms gives 75 s, printed as "1:15"; negative input prints "0:00".
        int s = Math.max(0, ms) / 1000; return String.format("%d:%02d", s / 60, s % 60);
    }

    /** Copies the audio and video samples between startUs and endUs into a new MP4 without re-encoding. */
    public static boolean trim(String src, String dst, long startUs, long endUs) {
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer mux = null;
        try {
            ex.setDataSource(src);
            int n = ex.getTrackCount();
            // Maps each source track index to its muxer track, or -1 for tracks that are neither
            // audio nor video.
            int[] map = new int[n];
            mux = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int added = 0;
            for (int i = 0; i < n; i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    // Only audio and video tracks are selected, so the extractor yields samples
                    // from those alone.
                    ex.selectTrack(i); map[i] = mux.addTrack(f); added++;
                } else map[i] = -1;
            }
            // Nothing to copy means failure; the muxer is never started and is released in
            // finally.
            if (added == 0) return false;
            mux.start();
            // A 1 MiB buffer; a sample larger than this makes readSampleData throw, which ends in
            // the catch and returns false.
            ByteBuffer buf = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            // Reading starts at the sync sample at or before the start, and the output starts there
            // too, so its first frame decodes; samples before that time are read but not written.
            ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            startUs = ex.getSampleTime();
            while (true) {
                int t = ex.getSampleTrackIndex();
                // A negative index means end of input; samples from unmapped tracks are skipped.
                if (t < 0 || map[t] < 0) {
                    if (t < 0) break; else { ex.advance(); continue; } }
                long pts = ex.getSampleTime();
                // The first sample past the end on any track stops the copy for all tracks.
                if (pts < 0 || pts > endUs) break;
                bi.size = ex.readSampleData(buf, 0);
                if (bi.size < 0) break;
                if (pts >= startUs) {
                    // Timestamps are shifted so the output starts at zero, e.g. start 5,000,000 µs
                    // and a sample at 5,033,000 µs gives 33,000 µs.
                    bi.offset = 0; bi.presentationTimeUs = pts - startUs;
                    bi.flags = ex.getSampleFlags();
                    mux.writeSampleData(map[t], buf, bi);
                }
                ex.advance();
            }
            // stop finalizes the MP4, and success also requires a non-empty output file.
            mux.stop();
            return new File(dst).length() > 0;
        } catch (Exception e) {
            // Any failure deletes the partial output before returning false.
            new File(dst).delete();
            return false;
        } finally {
            // Extractor and muxer are released on every path, with release errors ignored.
            try { ex.release(); } catch (Exception e) {}
            if (mux != null) try { mux.release(); } catch (Exception e) {}
        }
    }
}
