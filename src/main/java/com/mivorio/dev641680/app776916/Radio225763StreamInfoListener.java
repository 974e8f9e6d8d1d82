/*
 * Stream-info callback tied to one outer object and one item. A result is passed to
 * deliverTrackInfo. An error keeps its HTML in lastHtml only for connection or not-status-page
 * codes.
 */
package com.mivorio.dev641680.app776916;

final class Radio225763StreamInfoListener implements StreamInfoTask.DialogListener {
	final Radio225763 outer;
	final AudioItem item;

	Radio225763StreamInfoListener(Radio225763 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		Radio225763.deliverTrackInfo(this.outer, this.item, result);
	}

	@Override
	public final void onError(String html, int resultCode) {
		if ((resultCode == StreamInfoTask.ERROR_CONNECTION) || (resultCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE))
			this.outer.lastHtml = html;
	}
}
