/*
 * Selection listener for the add-method spinner. It records the position in IpcSet.addMethodIndex,
 * then sets the hint of the address field and the visibility of the IP/HTTP text and the two port
 * rows.
 */
package com.jallevan.newipc.sevenlinks;

import android.view.View;
import android.widget.AdapterView;

class ProtocolSpinnerListener implements AdapterView.OnItemSelectedListener {
    /**
     *添加方式--IP/URL/UID
     */

    ProtocolSpinnerListener(IpcSet set) {
        this.set = set;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        set.addMethodIndex = position;
        // Positions 0 and 1 differ only in their hint and show all three views; position 2 uses
        // the UID hint and hides them. Any other position still updates addMethodIndex but leaves
        // the views as they were.
        switch (position) {
            case 0:
                set.addMethodEdit.setHint(R.string.s_add_hint_ip);
                set.ipHttpText.setVisibility(View.VISIBLE);
                set.httpPortView.setVisibility(View.VISIBLE);
                set.mediaPortView.setVisibility(View.VISIBLE);
                break;
            case 1:
                set.addMethodEdit.setHint(R.string.s_add_hint_url);
                set.ipHttpText.setVisibility(View.VISIBLE);
                set.httpPortView.setVisibility(View.VISIBLE);
                set.mediaPortView.setVisibility(View.VISIBLE);
                break;
            case 2:
                set.addMethodEdit.setHint(R.string.s_add_hint_uid);
                set.ipHttpText.setVisibility(View.GONE);
                set.httpPortView.setVisibility(View.GONE);
                set.mediaPortView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    final IpcSet set;
}
