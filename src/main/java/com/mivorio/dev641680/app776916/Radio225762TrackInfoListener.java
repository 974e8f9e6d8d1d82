package com.mivorio.dev641680.app776916;

/**
 * Listener that displays track info when it is ready.
 */
final class Radio225762TrackInfoListener implements InfoListener {

	/** Parent activity */
	final Radio225762 radio;
	
	/** Parent audio item */
	final AudioItem item;
	
	Radio225762TrackInfoListener(final Radio225762 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		// Make sure dialog is no longer showing
		radio.removeDialog(3);
		
		// Make sure previous values are cleared first
		Radio225762.clearPendingItem(radio);
		
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Bind new data to the dialog
		Radio225762.resetTrackInfoScroll(radio);
		
		// Track info is being shown
		radio.showingTrackInfo = true;
		
		// Cleared only after the fields are set. The basic path clears it before.
		Radio225762.clearInfoTask(radio);
		
		// Show dialog
		radio.showDialog(2);
	}
}
