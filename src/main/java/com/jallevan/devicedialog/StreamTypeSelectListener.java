package com.jallevan.devicedialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the stream spinner position in streamTypeIndex, which save copies into streamType.
 */
class StreamTypeSelectListener implements AdapterView.OnItemSelectedListener {

  final DeviceEditDialog owner;
  
  StreamTypeSelectListener(DeviceEditDialog owner){
    this.owner = owner;
  }
  
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position,
      long id) {
    owner.streamTypeIndex = position;
    
  }


  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

}
