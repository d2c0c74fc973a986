/*
 * A TrackInfoTask callback bound to one AudioItem. Loaded metadata is passed to the Audio55354
 * activity to display, and when the file status is -3 or -1 the activity's lastBadTrackInfoHtml is
 * set to that URL.
 */
package com.mitalin.sourat_youssef;

// -------------------------------------------------------------------------------------------
final class Audio55354_StreamInfoCallback implements TrackInfoTask.Callback
{
	final AudioItem item;
	final Audio55354 activity;

    Audio55354_StreamInfoCallback(Audio55354 audio55354, AudioItem audioitem)
    {
        activity = audio55354;
        item = audioitem;
    }
// -------------------------------------------------------------------------------------------
	@Override
	public final void onTrackInfoLoaded(TrackData metadata)
	{
        activity.showTrackInfo(item, metadata);
	}
// -------------------------------------------------------------------------------------------
	@Override
	public final void onFileStatus(String url, int status)
	{
        // All other status values are ignored and leave lastBadTrackInfoHtml as it was.
        switch (status)
        {
        case -3:
        case -1:
            activity.lastBadTrackInfoHtml = url;
            break;

        default:
            break;
        }
	}

// -------------------------------------------------------------------------------------------
}
