/*
 * Runs one static routine that takes no arguments, chosen by kind, so one Runnable type can stand
 * for many different jobs. Kinds 0 to 20 each map to a fixed call in Net, Auth, Conn, DriveBackup,
 * DevSec, LanMesh or PageActivity. Every other value, including negatives, runs
 * WifiDirect.runQuery.
 */
package com.prirorio.app;

public final class VoidTask implements Runnable {
    /**
     * kind is final, so an instance runs the same routine every time run is called.
     */
    public final int kind;

    public VoidTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        // Each call runs on whatever thread executes this task; the switch adds no scheduling or
        // error handling of its own.
        switch (kind) {
            case 0:
                Net.runBuildLink();
                break;
            case 1:
                Auth.runPlayServicesCheck();
                break;
            case 2:
                Conn.run();
                break;
            case 3:
                Conn.runPollPass();
                break;
            case 4:
                DriveBackup.runBackup();
                break;
            case 5:
                DriveBackup.runExportZip();
                break;
            case 6:
                DriveBackup.runScheduled();
                break;
            case 7:
                Net.flush();
                break;
            case 8:
                DevSec.runLoop();
                break;
            case 9:
                DevSec.runUnlock();
                break;
            case 10:
                LanMesh.runSend();
                break;
            case 11:
                LanMesh.serve();
                break;
            case 12:
                LanMesh.listen();
                break;
            case 13:
                LanMesh.listenMulticast();
                break;
            case 14:
                LanMesh.beacon();
                break;
            case 15:
                LanMesh.runPeriodic();
                break;
            case 16:
                Net.checkRotation();
                break;
            case 17:
                Net.flushMesh();
                break;
            case 18:
                Net.runStop();
                break;
            case 19:
                PageActivity.runMatchCheck();
                break;
            case 20:
                PageActivity.finishMatchCheck();
                break;
            default:
                // Reached by kind 21 and by any value not listed above.
                WifiDirect.runQuery();
        }
    }
}
