/*
 * Track-info callback that removes dialog 3, fills the outer object's track-info fields from the
 * item and the TrackInfo, and shows dialog 2. Shoutcast is always left blank.
 */
package com.mivorio.dev641680.app776916;

final class Radio225763TrackInfoListener implements InfoListener {
	final Radio225763 outer;
	final AudioItem item;

	Radio225763TrackInfoListener(Radio225763 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Radio225763.clearPendingItem(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens dialog 2. Artist, album and year are set to empty strings,
		// so values from an earlier lookup are overwritten.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio225763.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
		Radio225763.clearInfoTask(this.outer);
		this.outer.showDialog(2);
	}
}
