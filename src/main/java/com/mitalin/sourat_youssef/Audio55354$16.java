package com.mitalin.sourat_youssef;

// -------------------------------------------------------------------------------------------
final class Audio55354$16 implements TrackInfoTask.Callback
{
	/**
	 * This is the load callback for one item. On success it shows that item's metadata on the
	 * owning Audio55354.
	 */
	final AudioItem item;
	final Audio55354 this0;

    Audio55354$16(Audio55354 audio55354, AudioItem audioitem)
    {
        this0 = audio55354;
        item = audioitem;
    }
// -------------------------------------------------------------------------------------------
	@Override
	public final void onTrackInfoLoaded(TrackData metadata)
	{
        this0.showTrackInfo(item, metadata);
	}
// -------------------------------------------------------------------------------------------
	@Override
	public final void onFileStatus(String str, int status)
	{
        switch (status)
        {
        // Only statuses -3 and -1 keep the message in lastBadTrackInfoHtml. Every other status is
        // ignored.
        case -3:
        case -1:
            this0.lastBadTrackInfoHtml = str;
            break;

        default:
            break;
        }
	}

// -------------------------------------------------------------------------------------------
}
