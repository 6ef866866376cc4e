/*
 * Tracks the address-method spinner. It stores the position in the owner's methodIndex, which save
 * uses to decide whether the address is an ip or a uid. It also shows or hides the IP label and
 * port rows and resets the address text from the original device, so any text typed before the
 * switch is replaced.
 */
package com.jallevan.devicedialog;

import android.view.View;
import android.widget.AdapterView;

import com.jallevan.newipc.sevenlinks.R;

class MethodSelectListener implements AdapterView.OnItemSelectedListener {
  
  final DeviceEditDialog owner;
  
  MethodSelectListener(DeviceEditDialog owner){
    this.owner = owner;
  }
  
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position,
      long id) {
    owner.methodIndex = position;
    switch (owner.methodIndex) {
    case 0:
      owner.ipHttpText.setVisibility(View.VISIBLE);
      owner.httpPortRow.setVisibility(View.VISIBLE);
      owner.mediaPortRow.setVisibility(View.VISIBLE);
      // IP shows the stored ip only when it passes isValidIp; otherwise the field is cleared and
      // gets the IP hint.
      if (owner.addressChecker.isValidIp(owner.originalDevice.ip)) {
        owner.addressEdit.setText(owner.originalDevice.ip);
      } else {
        owner.addressEdit.setText("");
        owner.addressEdit.setHint(R.string.s_add_hint_ip);
      }
      break;
    case 1:
      owner.ipHttpText.setVisibility(View.VISIBLE);
      owner.httpPortRow.setVisibility(View.VISIBLE);
      owner.mediaPortRow.setVisibility(View.VISIBLE);
      // URL is the reverse test: a stored ip that fails isValidIp is shown as a URL, while a valid
      // IP is cleared and the field gets the URL hint.
      if (!owner.addressChecker.isValidIp(owner.originalDevice.ip)) {
        owner.addressEdit.setText(owner.originalDevice.ip);
      } else {
        owner.addressEdit.setText("");
        owner.addressEdit.setHint(R.string.s_add_hint_url);
      }
      break;
    case 2:
      owner.ipHttpText.setVisibility(View.GONE);
      owner.httpPortRow.setVisibility(View.GONE);
      owner.mediaPortRow.setVisibility(View.GONE);
      // UID hides the IP label and both port rows, since save does not require an HTTP port for
      // this method. It then shows the stored uid, or an empty field with the UID hint.
      if (owner.originalDevice.uid == null || owner.originalDevice.uid.equals("")) {
        owner.addressEdit.setText("");
        owner.addressEdit.setHint(R.string.s_add_hint_uid);
      } else {
        owner.addressEdit.setText(owner.originalDevice.uid);
      }
      break;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

}
