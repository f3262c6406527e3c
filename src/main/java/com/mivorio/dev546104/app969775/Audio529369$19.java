package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529369$19
    implements Runnable
{
    final Audio529369 val$mainActivity;

    @Override
    public final void run() {
        val$mainActivity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(val$mainActivity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio529369$19(final Audio529369 audio529369) {
        val$mainActivity = audio529369;
    }
}
