package com.jallevan.newipc.sevenlinks;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    /**
     * 选择设备类型
     */

    SpinnerSelectionListener(IpcSet set) {
        this.set = set;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The raw spinner position is stored as addStreamType with no mapping.
        set.addStreamType = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    final IpcSet set;
}
