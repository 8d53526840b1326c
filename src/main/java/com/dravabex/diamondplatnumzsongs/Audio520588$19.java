package com.dravabex.diamondplatnumzsongs;

import android.widget.Toast;

final class Audio520588$19
	implements Runnable {

	@Override
	public final void run() {
		// Closes dialog 3, then shows a long-duration toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio520588 this$0;

	Audio520588$19(Audio520588 audio520588) {
		this$0 = audio520588;
	}
}
