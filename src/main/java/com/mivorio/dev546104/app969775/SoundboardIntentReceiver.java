/*
 * Receives broadcasts and takes no action on any of them.
 */
package com.mivorio.dev546104.app969775;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
