/*
 * Fills the activity's track-info fields from the tags read for an audio item, then shows dialog 2
 * and logs an analytics event. The title and description come from the item, and the comment is
 * always blank.
 */
package com.mitalin.sourat_youssef;

// -------------------------------------------------------------------------------------------
final class Audio55354_MetadataCallback implements MetadataCallback
{

    final Audio55354 activity;
    final AudioItem item;

    Audio55354_MetadataCallback(Audio55354 audio55354, AudioItem audioitem)
    {
        activity = audio55354;
        item = audioitem;
    }

    @Override
    public final void onMetadataReady(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);

        activity.resetTrackInfoState();
        // The title always comes from the item, even when tags were read.
        activity.trackInfoTitle = item.title;

        // A null result leaves artist, album and genre as empty strings rather than null, the same
        // as the fallback path.
        if(trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoGenre = trackmetadata.genre;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;

        activity.prepareTrackInfoView();
        activity.showingTrackInfo = true;
        
        activity.updateTrackInfoPanel();
        activity.showDialog(2);
        
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }


}
