/*
 * Watches the HTTP port field of the IpcSet screen and caps its value while the user types.
 */
package com.jallevan.newipc.sevenlinks;

import android.text.Editable;
import android.text.TextWatcher;

class AddHttpPortWatcher implements TextWatcher {
    /**
     * 端口输入监听，超过65535时限定为65535
     */

    AddHttpPortWatcher(IpcSet set) {
        this.set = set;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clamps the HTTP port field to 65535, the highest TCP port. For example, typing 70000
        // resets it to "65535" with the cursor after its 5 digits. The setText call re-enters here
        // but stops, since 65535 is not above the limit.
        String text = s.toString();
        // Deleting every digit leaves "", which is skipped because parseLong throws on it; parsing
        // as long lets a number too big for int, such as 3000000000, still be compared.
        if (!text.equals("") && Long.parseLong(text) > 65535) {
            set.addHttpPortEdit.setText("65535");
            set.addHttpPortEdit.setSelection(5);
        }
    }

    /**
     * The screen that owns the field; the watcher rewrites addHttpPortEdit itself instead of
     * editing the Editable it is handed.
     */
    final IpcSet set;
}
