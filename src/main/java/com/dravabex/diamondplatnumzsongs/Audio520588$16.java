package com.dravabex.diamondplatnumzsongs;

/**
 * Playlist listener bound to one AudioItem, whose result is handed back to the activity.
 */
final class Audio520588$16
	implements UrlLoadTask.PlaylistListener {

	@Override
	public final void onResult(PlaylistResult result) {
		this$0.handlePlaylistResult(loadedItem, result);
	}

	@Override
	public final void onError(String badHtml, int statusCode) {
		// Only statuses -3 and -1 keep the bad HTML. Every other error code is ignored.
		switch (statusCode) {
			default:
				break;
			case -3: 
			case -1: 
				this$0.lastBadHtml = badHtml;
				break;
		}
	}

	final Audio520588 this$0;
	final AudioItem loadedItem;

	Audio520588$16(Audio520588 audio520588, AudioItem audioitem) {
		this$0 = audio520588;
		loadedItem = audioitem;
	}
}
