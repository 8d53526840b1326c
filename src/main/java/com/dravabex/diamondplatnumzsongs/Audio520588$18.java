package com.dravabex.diamondplatnumzsongs;

final class Audio520588$18
	implements Runnable {

	/**
	 * Shows the track dialog without looked-up details. Unlike the callback path,
	 * doOrientationChange runs before the fields are filled.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.createTrackInfoDialog();
		this$0.doOrientationChange();
		this$0.trackInfoTitle = loadedItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = loadedItem.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio520588 this$0;
	final AudioItem loadedItem;

	Audio520588$18(Audio520588 audio520588, AudioItem audioitem) {
		this$0 = audio520588;
		loadedItem = audioitem;
	}
}
