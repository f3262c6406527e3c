/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio529400 owner;

    TrackInfoErrorRunnable(Audio529400 a) {
        owner = a;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
