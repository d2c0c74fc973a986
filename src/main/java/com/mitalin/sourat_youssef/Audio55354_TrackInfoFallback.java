/*
 * Fills the activity's track-info fields when tags cannot be read: only the item's title and
 * description are kept and every other field is empty. It then follows the same dialog and panel
 * steps as the metadata callback.
 */
package com.mitalin.sourat_youssef;

// -------------------------------------------------------------------------------------------
final class Audio55354_TrackInfoFallback implements Runnable
{

    final Audio55354 activity;
    final AudioItem item;

    Audio55354_TrackInfoFallback(Audio55354 audio55354, AudioItem audioitem)
    {
        activity = audio55354;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoView();
        // As for readable data, the panel is updated once the fields and the ready flag are set.
        activity.showingTrackInfo = true;
        activity.updateTrackInfoPanel();
        activity.showDialog(2);
        
        // This label differs from the metadata callback's, so analytics can tell the two paths
        // apart.
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
