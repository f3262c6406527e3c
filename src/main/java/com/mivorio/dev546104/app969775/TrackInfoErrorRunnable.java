/*
 * Handles a failed track-info lookup: removes dialog 3 on Audio529388 and shows a long toast with
 * the unable-to-get-track-info message.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audio529388 audio529388) {
		this.outer = audio529388;
	}

	final Audio529388 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
