package com.mivorio.dev641680.app776916;

/**
 * Listener for the results of reading stream metadata.
 */
final class Radio225762StreamInfoListener implements StreamInfoTask.DialogListener {

	/** Parent activity */
	final Radio225762 radio;
	
	/** Parent audio item */
	final AudioItem item;

	Radio225762StreamInfoListener(final Radio225762 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata streamMetadata) {
		Radio225762.deliverTrackInfo(radio, item, streamMetadata);
	}

	@Override
	public final void onError(final String html, final int event) {
		// Only keep the html for certain events
		switch (event) {
		// Other error events leave lastHtml as it was.
		case StreamInfoTask.ERROR_CONNECTION:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			// The newest such page replaces any earlier one.
			radio.lastHtml = html;
			break;
		}
	}
}
