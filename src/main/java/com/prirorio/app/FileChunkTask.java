/*
 * Captures everything one file-chunk transfer needs and hands it to Net.sendFileChunkAsync when
 * run. The Atomic fields and raf are the caller's own instances, not copies made here, so every
 * task built with the same done, progress, failed, rpc or file handle sees one shared object.
 */
package com.prirorio.app;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class FileChunkTask implements Runnable {
    /**
     * Typed as a raw AtomicReference, so anything read from it is an Object that must be cast.
     */
    public final AtomicReference rpc;
    public final AtomicLong done, progress;
    public final long offset, length;
    public final Object call;
    public final byte[] data, verify;
    public final int index;
    public final String path, key, util;
    public final RandomAccessFile raf;
    public final File root;
    public final AtomicInteger failed;

    public FileChunkTask(AtomicReference rpc, AtomicLong done, long offset, Object call, byte[] data, int index, long length, String path, byte[] verify, RandomAccessFile raf, AtomicLong progress, File root, AtomicInteger failed, String key, String util) {
        this.rpc = rpc; this.done = done; this.offset = offset; this.call = call; this.data = data; this.index = index; this.length = length; this.path = path; this.verify = verify; this.raf = raf; this.progress = progress; this.root = root; this.failed = failed; this.key = key; this.util = util;
    }

    @Override
    public void run() {
        // The arguments follow the constructor's parameter order, which differs from the order the
        // fields are declared in.
        Net.sendFileChunkAsync(rpc, done, offset, call, data, index, length, path, verify, raf, progress, root, failed, key, util);
    }
}
