package com.qualelia.mcbruninho;

/**
 * Passes track info for the captured item to Audio414427 through handleTrackInfo.
 */
final class Audio414427_TrackInfoCallback implements TrackInfoRequest.TrackInfoCallback
{
	
	Audio414427_TrackInfoCallback(Audio414427 audio414427, AudioItem audioitem)
    {
        this$0 = audio414427;
        item = audioitem;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.handleTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the message in errorMessage; every other code is ignored.
        switch(i)
        {
        default:
            break;

        case -1: 
        case -3: 
            this$0.errorMessage = s;
            break;
        }
    }

	final Audio414427 this$0;
    final AudioItem item;
}
