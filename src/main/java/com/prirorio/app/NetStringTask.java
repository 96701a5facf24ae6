/*
 * Defers one of two static Net calls that share a (byte[], String, String) signature, chosen by k.
 */
package com.prirorio.app;

/** 带 (byte[], String, String) 参数的 Runnable 壳。 */
public final class NetStringTask implements Runnable {

    private final int k; private final byte[] first; private final String second; private final String third;

    /**
     * The byte array is the third constructor parameter but the first call argument.
     */
    public NetStringTask(int k, String second, byte[] first, String third) { this.k = k; this.first = first; this.second = second; this.third = third; }

    @Override
    public void run() {
        switch (k) {
            case 0 -> { Net.lambda$drain$25(first, second, third); }
            // Every nonzero k runs this branch.
            default -> { Net.lambda$sendPush$10(first, second, third); }
        }
    }
}
