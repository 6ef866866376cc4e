/*
 * Wraps the start of a SnapshotLoader in a Runnable so it can be posted or delayed; the loader is
 * built with no arguments, so nothing from IpcSet reaches it.
 */
package com.jallevan.newipc.sevenlinks;

import com.jallevan.stream.SnapshotLoader;

class SnapshotLoadTask implements Runnable {
    final IpcSet set;

    SnapshotLoadTask(IpcSet set) {
        this.set = set;
    }

    /**
     * Each run creates and starts a new SnapshotLoader.
     */
    @Override
    public void run() {
        SnapshotLoader snapshotLoader = new SnapshotLoader();
        snapshotLoader.start();
    }
}
