/*
 * Closes the given dialog when the video-add list's cancel button is tapped, with no other effect.
 */
package com.jallevan.devicedialog;

import android.app.Dialog;
import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {

  final VideoAddDialog owner;
  private final Dialog dialog;
  
  DialogDismissClickListener(VideoAddDialog owner, Dialog dialog){
    this.owner = owner;
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View view) {
    dialog.dismiss();
  }

}
