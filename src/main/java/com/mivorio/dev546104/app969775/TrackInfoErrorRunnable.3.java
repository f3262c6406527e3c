/*
 * Runnable that removes dialog 3 on the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio529423 owner;

	TrackInfoErrorRunnable(Audio529423 audio529423) {
		this.owner = audio529423;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
