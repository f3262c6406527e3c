/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529380$19 implements Runnable {
    final Audio529380 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio529380$19(Audio529380 activity) {
        this.activity = activity;
    }
}
