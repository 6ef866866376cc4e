/*
 * Reacts to the device-type spinner by storing the chosen position in the owner's deviceType and
 * swapping the method list between the two-entry and three-entry adapters built in setupAdapters.
 * A fresh method position is then chosen from the original device, not from the current address
 * text, and the stream row is shown or hidden to match.
 */
package com.jallevan.devicedialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

class DeviceTypeSelectListener implements AdapterView.OnItemSelectedListener {
  
  final DeviceEditDialog owner;
  private final ArrayAdapter methodAdapter_mj;
  private final ArrayAdapter methodAdapter_h264;
  
  DeviceTypeSelectListener(DeviceEditDialog owner, ArrayAdapter methodAdapter_mj, ArrayAdapter methodAdapter_h264){
    this.owner = owner;
    this.methodAdapter_mj = methodAdapter_mj;
    this.methodAdapter_h264 = methodAdapter_h264;
  }
  
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position,
      long id) {
    owner.deviceType = position;
    
    if (position == 0) { // mj
      owner.methodSpinner.setAdapter(methodAdapter_mj);
      // Type 0 has no UID entry, so the choice is only IP when the stored ip is valid, or URL
      // otherwise.
      if (owner.addressChecker.isValidIp(owner.originalDevice.ip)) {
        owner.methodSpinner.setSelection(0);
      } else {
        owner.methodSpinner.setSelection(1);
      }
      owner.streamTypeRow.setVisibility(View.GONE);
    }

    else {
      owner.methodSpinner.setAdapter(methodAdapter_h264);
      // Other types prefer UID whenever the original device has a uid, and fall back to IP or URL
      // by the same ip test.
      if (!owner.originalDevice.uid.equals("")) {
        owner.methodSpinner.setSelection(2);
      } else if (owner.addressChecker.isValidIp(owner.originalDevice.ip)) {
        owner.methodSpinner.setSelection(0);
      } else {
        owner.methodSpinner.setSelection(1);
      }
      owner.streamTypeRow.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

}
