/*
 * Stream-info callback for one radio and item: a result goes to Radio225761.deliverTrackInfo,
 * while connection and not-status-page errors keep the returned HTML in lastBadHtml; other error
 * codes do nothing.
 */
package com.mivorio.dev641680.app776916;

final class Radio225761StreamInfoListener implements StreamInfoTask.DialogListener {
  final Radio225761 radio;
  final AudioItem item;

  Radio225761StreamInfoListener(Radio225761 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata data) {
    Radio225761.deliverTrackInfo(this.radio, this.item, data);
  }

  @Override
  public final void onError(String html, int code) {
    if ((code == StreamInfoTask.ERROR_CONNECTION) || (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE))
      this.radio.lastBadHtml = html;
  }
}
