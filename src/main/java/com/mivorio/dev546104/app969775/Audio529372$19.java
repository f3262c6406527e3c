/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529372$19
implements Runnable {
    final Audio529372 owner;

    Audio529372$19(Audio529372 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
