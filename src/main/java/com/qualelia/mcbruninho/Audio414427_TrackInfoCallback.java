/*
 * Per-item callback that AudioScreen gets from Audio414427.createTrackInfoCallback.
 */
package com.qualelia.mcbruninho;

/**
 * Passes track info for the captured item to Audio414427 through handleTrackInfo.
 */
final class Audio414427_TrackInfoCallback implements TrackInfoRequest.TrackInfoCallback
{
	
	Audio414427_TrackInfoCallback(Audio414427 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo info)
    {
        // A success leaves errorMessage as it was.
        owner.handleTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_BAD_FIELDS keep the message in errorMessage.
        switch(code)
        {
        // A switch matches by value, so placing default first changes nothing; every other code
        // breaks without effect.
        default:
            break;

        case TrackInfoRequest.ERROR_NOT_STATUS_PAGE:
        case TrackInfoRequest.ERROR_BAD_FIELDS:
            owner.errorMessage = message;
            break;
        }
    }

	/**
	 * These fields follow the methods; both are final and set once by the constructor.
	 */
	final Audio414427 owner;
    final AudioItem item;
}
