/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev641680.app776916;

import android.widget.Toast;

final class Radio225763TrackInfoFailed implements Runnable {
	final Radio225763 outer;

	Radio225763TrackInfoFailed(Radio225763 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
