package com.mitalin.sourat_youssef;

// -------------------------------------------------------------------------------------------
final class Audio55354$17 implements MetadataCallback
{

    final Audio55354 this0;
    final AudioItem item;

    Audio55354$17(Audio55354 audio55354, AudioItem audioitem)
    {
        this0 = audio55354;
        item = audioitem;
    }

    @Override
    public final void onMetadataReady(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        this0.removeDialog(3);

        this0.resetTrackInfoState();
        this0.trackInfoTitle = item.title;

        // Null metadata still shows the panel, with empty strings in place of artist, album and
        // genre.
        if(trackmetadata != null)
        {
            this0.trackInfoArtist = trackmetadata.artist;
            this0.trackInfoAlbum = trackmetadata.album;
            this0.trackInfoGenre = trackmetadata.genre;
        }
        else
        {
            this0.trackInfoArtist = "";
            this0.trackInfoAlbum = "";
            this0.trackInfoGenre = "";
        }
        
        this0.trackInfoComment = "";
        this0.trackInfoDescription = item.description;

        this0.prepareTrackInfoView();
        // The fields and the view are filled before the ready flag is set and the panel updated,
        // so the panel reads complete state.
        this0.showingTrackInfo = true;
        
        this0.updateTrackInfoPanel();
        this0.showDialog(2);
        
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }


}
