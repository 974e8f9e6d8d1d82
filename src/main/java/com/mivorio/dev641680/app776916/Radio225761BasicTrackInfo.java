/*
 * Runnable that shows the track-info dialog using only the item's own title and description. It
 * removes dialog 3, clears the pending item and info task, blanks artist, album, year and
 * shoutcast, resets scrolling, then shows dialog 2.
 */
package com.mivorio.dev641680.app776916;

final class Radio225761BasicTrackInfo implements Runnable {
  final Radio225761 radio;
  final AudioItem item;

  Radio225761BasicTrackInfo(Radio225761 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio225761.clearPendingItem(this.radio);
    Radio225761.clearInfoTask(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio225761.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
