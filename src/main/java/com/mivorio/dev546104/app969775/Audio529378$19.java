/*
 * Runnable for a failed track-info lookup that closes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529378$19 implements Runnable {
    final Audio529378 owner;

    Audio529378$19(Audio529378 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
