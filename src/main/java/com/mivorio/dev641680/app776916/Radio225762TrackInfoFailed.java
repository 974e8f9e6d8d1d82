package com.mivorio.dev641680.app776916;

import android.widget.Toast;

/**
 * Runnable that tells the user the track info could not be obtained.
 */
final class Radio225762TrackInfoFailed implements Runnable {
	
	/** Parent activity */
	final Radio225762 radio;

	Radio225762TrackInfoFailed(final Radio225762 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		
		// Make sure dialog is no longer showing
		radio.removeDialog(3);
		// The pending item and info task are left as they are, unlike on the success paths.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
