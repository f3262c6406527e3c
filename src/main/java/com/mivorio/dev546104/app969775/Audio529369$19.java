/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529369$19
    implements Runnable
{
    final Audio529369 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio529369$19(final Audio529369 owner) {
        this.owner = owner;
    }
}
