/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529403$19 implements Runnable {
    final Audio529403 owner;
    
    Audio529403$19(final Audio529403 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
