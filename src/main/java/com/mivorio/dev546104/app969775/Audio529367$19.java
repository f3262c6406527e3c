/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529367$19 implements Runnable {
    final Audio529367 activity;

    Audio529367$19(Audio529367 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
