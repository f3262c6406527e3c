/*
 * Closes the track info progress dialog and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable {
	private final Audio529396 audio;

	UnableToastRunnable(final Audio529396 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// dialog 3: getting track info
        audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
