/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev641680.app776916;

import android.widget.Toast;

final class Radio225761TrackInfoFailed implements Runnable {
  final Radio225761 radio;

  Radio225761TrackInfoFailed(Radio225761 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
