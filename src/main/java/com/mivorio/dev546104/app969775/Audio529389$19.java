package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529389$19
  implements Runnable
{
  final Audio529389 this$0;

  Audio529389$19(Audio529389 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
