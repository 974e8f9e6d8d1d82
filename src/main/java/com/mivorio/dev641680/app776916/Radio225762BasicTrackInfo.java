package com.mivorio.dev641680.app776916;

/**
 * Runnable that displays basic track info.
 */
final class Radio225762BasicTrackInfo implements Runnable {
	
	/** Parent activity */
	final Radio225762 radio;

	/** Parent audio item */
	final AudioItem item;
	
	Radio225762BasicTrackInfo(final Radio225762 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		// Make sure dialog is no longer showing
		radio.removeDialog(3);
		
		// Make sure previous values are cleared first
		Radio225762.clearPendingItem(radio);
		
		// Cleared before the fields are set. The info listener clears it only afterwards.
		Radio225762.clearInfoTask(radio);
		
		radio.trackInfoTitle = item.title;
		// Blanked so an earlier track's artist, album, year and shoutcast text don't show.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Bind new data to the dialog
		Radio225762.resetTrackInfoScroll(radio);
		
		// Track info is being shown
		radio.showingTrackInfo = true;
		
		// Show dialog
		radio.showDialog(2);
	}
}
