package com.mitalin.sourat_youssef;

// -------------------------------------------------------------------------------------------
final class Audio55354$18 implements Runnable
{

    final Audio55354 this0;
    final AudioItem item;

    Audio55354$18(Audio55354 audio55354, AudioItem audioitem)
    {
        this0 = audio55354;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback when the track data cannot be read. The dialog shows only the title
        // and description.
        this0.removeDialog(3);

        this0.resetTrackInfoState();
        // On this path the panel is updated right after the reset, before the title and
        // description are set.
        this0.updateTrackInfoPanel();
        this0.trackInfoTitle = item.title;
        this0.trackInfoArtist = "";
        this0.trackInfoAlbum = "";
        this0.trackInfoGenre = "";
        this0.trackInfoComment = "";
        this0.trackInfoDescription = item.description;
        this0.prepareTrackInfoView();
        this0.showingTrackInfo = true;
        this0.showDialog(2);
        
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
