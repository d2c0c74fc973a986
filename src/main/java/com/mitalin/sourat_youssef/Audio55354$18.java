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
        this0.trackInfoTitle = item.title;
        this0.trackInfoArtist = "";
        this0.trackInfoAlbum = "";
        this0.trackInfoGenre = "";
        this0.trackInfoComment = "";
        this0.trackInfoDescription = item.description;
        this0.prepareTrackInfoView();
        // As for readable data, the panel is updated once the fields and the ready flag are set.
        this0.showingTrackInfo = true;
        this0.updateTrackInfoPanel();
        this0.showDialog(2);
        
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
