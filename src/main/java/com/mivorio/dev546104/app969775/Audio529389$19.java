/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev546104.app969775;

import android.widget.Toast;

final class Audio529389$19
  implements Runnable
{
  final Audio529389 owner;

  Audio529389$19(Audio529389 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
