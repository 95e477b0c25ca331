/*
 * Forwards the result of one track info request to the Audio417255 that made it: info goes to its
 * handleTrackInfo together with the requested item, and some errors leave their message in its
 * trackInfoError field.
 */
package com.qualelia.mcbruninho;

final class Audio417255_TrackInfoCallback
  implements TrackInfoRequest.TrackInfoCallback
{
  final Audio417255 owner;
  /**
   * The track the request was made for, handed back unchanged so handleTrackInfo knows which item
   * the info belongs to.
   */
  final AudioItem item;

  Audio417255_TrackInfoCallback(Audio417255 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.handleTrackInfo(this.item, trackInfo);
  }

  /**
   * Only ERROR_NOT_STATUS_PAGE and ERROR_BAD_FIELDS fall through to record the message. Every
   * other code is ignored.
   */
  public final void onError(String message, int code)
  {
    switch (code)
    {
    default:
      return;
    case TrackInfoRequest.ERROR_BAD_FIELDS:
    case TrackInfoRequest.ERROR_NOT_STATUS_PAGE:
    }
    this.owner.trackInfoError = message;
  }
}
