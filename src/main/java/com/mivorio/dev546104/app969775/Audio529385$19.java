package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529385$19 implements Runnable {
    final Audio529385 this$0;

    Audio529385$19(Audio529385 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
