package com.qualelia.mcbruninho;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; a duration of 1 is Toast.LENGTH_LONG.
 */
final class Audio414427_TrackInfoFailure implements Runnable
{
	
	Audio414427_TrackInfoFailure(Audio414427 audio414427)
    {
        this$0 = audio414427;
    }
	
	@Override
	public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
	
	final Audio414427 this$0;
}
