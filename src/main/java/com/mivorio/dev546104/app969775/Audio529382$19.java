/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529382$19 implements Runnable {
	final Audio529382 outer;

	Audio529382$19(Audio529382 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
