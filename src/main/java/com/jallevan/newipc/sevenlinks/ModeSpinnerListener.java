/*
 * Selection listener for the add-mode spinner. It stores the position in IpcSet.addDevType, swaps
 * the adapter of the method spinner and moves that spinner back to its first entry.
 */
package com.jallevan.newipc.sevenlinks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

class ModeSpinnerListener implements AdapterView.OnItemSelectedListener {
    /**
     * 选择添加模式
     */
    private final ArrayAdapter defaultAdapter;
    private final ArrayAdapter alternateAdapter;

    ModeSpinnerListener(IpcSet set, ArrayAdapter adapter1, ArrayAdapter adapter2) {
        this.set = set;
        this.defaultAdapter = adapter1;
        this.alternateAdapter = adapter2;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        set.addDevType = position;
        // Position 0 uses the first adapter and hides the stream-type row. Any other position uses
        // the second adapter and shows that row. Selecting entry 0 after each swap makes the
        // method spinner start from the top of the new list.
        if (position == 0) {
            set.methodSpinner.setAdapter(defaultAdapter);
            set.methodSpinner.setSelection(0);
            set.addStreamTypeView.setVisibility(View.GONE);
        } else {
            set.methodSpinner.setAdapter(alternateAdapter);
            set.methodSpinner.setSelection(0);
            set.addStreamTypeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    final IpcSet set;
}
