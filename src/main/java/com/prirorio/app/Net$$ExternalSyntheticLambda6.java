/*
 * Runnable that forwards one captured byte array and two strings to one of two Net methods, chosen
 * by the id given at construction: 0 runs the first target, and any other value runs the second.
 */
package com.prirorio.app;

public final /* synthetic */ class Net$$ExternalSyntheticLambda6 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ byte[] f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;

    /**
     * The argument order differs from the field order: the first string goes to f$1 and the byte
     * array to f$0, so callers pass (id, string, bytes, string).
     */
    public /* synthetic */ Net$$ExternalSyntheticLambda6(int i, String str, byte[] bArr, String str2) {
        this.$r8$classId = i;
        this.f$0 = bArr;
        this.f$1 = str;
        this.f$2 = str2;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                Net.$r8$lambda$IYXpZFS4UuFtMH1DS8ptn0AZJ3w(this.f$0, this.f$1, this.f$2);
                return;
            default:
                Net.$r8$lambda$NxX0_siLDPHpPD4GlLRQ5ZBGLLg(this.f$0, this.f$1, this.f$2);
                return;
        }
    }
}
