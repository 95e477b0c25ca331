/*
 * Runnable that ends a track info fetch that brought no result, by dropping progress dialog 3 and
 * showing a long toast that says so.
 */
package com.qualelia.mcbruninho;

import android.widget.Toast;

final class Audio417255_TrackInfoFailure
  implements Runnable
{
  final Audio417255 owner;

  Audio417255_TrackInfoFailure(Audio417255 audio)
  {
    this.owner = audio;
  }

  public final void run()
  {
    this.owner.removeDialog(3);
    // Closes dialog 3 first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
