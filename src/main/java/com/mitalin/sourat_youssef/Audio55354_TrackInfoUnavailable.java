/*
 * A Runnable that, when run, removes the activity's managed dialog with id 3 and shows a long
 * toast saying the track info could not be fetched.
 */
package com.mitalin.sourat_youssef;

import android.widget.Toast;

// -------------------------------------------------------------------------------------------
final class Audio55354_TrackInfoUnavailable implements Runnable
{

    final Audio55354 activity;

    Audio55354_TrackInfoUnavailable(Audio55354 audio55354)
    {
        activity = audio55354;
    }

    @Override
    public final void run()
    {
        // The dialog is removed before the toast is shown, so the message is not left behind an
        // open dialog.
        activity.removeDialog(3);
        
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
