/*
 * Track-info callback that removes dialog 3, clears the pending item, fills the radio's track-info
 * fields from the item's title and description plus the returned artist, album and year, then
 * clears the info task and shows dialog 2.
 */
package com.mivorio.dev641680.app776916;

final class Radio225761TrackInfoListener implements InfoListener {
  final Radio225761 radio;
  final AudioItem item;

  Radio225761TrackInfoListener(Radio225761 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    Radio225761.clearPendingItem(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year left empty.
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio225761.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    Radio225761.clearInfoTask(this.radio);
    this.radio.showDialog(2);
  }
}
