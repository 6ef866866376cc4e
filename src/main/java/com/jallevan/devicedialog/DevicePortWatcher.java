/*
 * Caps the HTTP port field of DeviceEditDialog at 65535 while the user types. It acts only in
 * onTextChanged; the other two callbacks are empty.
 */
package com.jallevan.devicedialog;

import android.text.Editable;
import android.text.TextWatcher;

class DevicePortWatcher implements TextWatcher {

  final DeviceEditDialog owner;

  DevicePortWatcher(DeviceEditDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    String str = s.toString();

    if (!str.equals("")) {
      // Parsing as long allows a comparison beyond the port range: "70000" is replaced by "65535",
      // and setSelection(5) puts the cursor after its five digits. The replacement re-enters this
      // method but is not above the limit, so it stops there.
      if (Long.parseLong(str) > 65535) {
        owner.httpPortEdit.setText("65535");
        owner.httpPortEdit.setSelection(5);
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void afterTextChanged(Editable s) {

  }
}
