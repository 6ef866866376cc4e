package com.jallevan.newipc.sevenlinks;

import com.jallevan.stream.SnapshotLoader;

class SyncStartTask implements Runnable {
    final IpcSet set;

    SyncStartTask(IpcSet set) {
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
