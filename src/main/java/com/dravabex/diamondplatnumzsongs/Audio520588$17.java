package com.dravabex.diamondplatnumzsongs;

final class Audio520588$17
	implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, before dialog 2 is shown with the new details.
		this$0.removeDialog(3);
		this$0.createTrackInfoDialog();
		this$0.trackInfoTitle = loadedItem.title;
		// With no track info, only the title and description are shown. The other fields are
		// blanked so values from an earlier track do not linger.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = loadedItem.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.doOrientationChange();
		this$0.showDialog(2);
	}

	final Audio520588 this$0;
	final AudioItem loadedItem;

	Audio520588$17(Audio520588 audio520588, AudioItem audioitem) {
		this$0 = audio520588;
		loadedItem = audioitem;
	}
}
