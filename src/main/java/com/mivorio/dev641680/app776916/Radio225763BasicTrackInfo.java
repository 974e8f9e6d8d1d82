/*
 * Runnable that removes dialog 3 and fills the outer object's track-info fields from the AudioItem
 * alone. It blanks artist, album, year and shoutcast, sets showingTrackInfo, and then shows dialog
 * 2.
 */
package com.mivorio.dev641680.app776916;

final class Radio225763BasicTrackInfo implements Runnable {
	final Radio225763 outer;
	final AudioItem item;

	Radio225763BasicTrackInfo(Radio225763 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Radio225763.clearPendingItem(this.outer);
		Radio225763.clearInfoTask(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio225763.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
