/*
 * Captures the arguments for one fetch and passes them unchanged to Net.fetchFileAsync when run.
 * The done, progress, failed and rpc fields are the caller's own instances, so tasks built with
 * the same objects share them.
 */
package com.prirorio.app;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class FileDownloadTask implements Runnable {
    public final AtomicReference rpc;
    public final AtomicLong done, progress;
    public final File verify;
    public final long offset, length;
    /**
     * name is a byte array and verify is a File; this class only passes them through.
     */
    public final byte[] name;
    public final String path, root, key;
    public final AtomicInteger failed;

    public FileDownloadTask(File verify, AtomicReference rpc, AtomicLong done, long offset, long length, byte[] name, String path, AtomicLong progress, AtomicInteger failed, String root, String key) {
        this.verify = verify; this.rpc = rpc; this.done = done; this.offset = offset; this.length = length; this.name = name; this.path = path; this.progress = progress; this.failed = failed; this.root = root; this.key = key;
    }

    @Override
    public void run() {
        Net.fetchFileAsync(verify, rpc, done, offset, length, name, path, progress, failed, root, key);
    }
}
