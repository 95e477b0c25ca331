/*
 * Failure runnable from Audio414427.createTrackInfoFailure; it holds only the screen and touches
 * no info field and not infoReady.
 */
package com.qualelia.mcbruninho;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio414427_TrackInfoFailure implements Runnable
{
	
	Audio414427_TrackInfoFailure(Audio414427 audio)
    {
        this.owner = audio;
    }
	
	@Override
	public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
	final Audio414427 owner;
}
