package com.mitalin.sourat_youssef;

import android.widget.Toast;

// -------------------------------------------------------------------------------------------
final class Audio55354$19 implements Runnable
{

    final Audio55354 this0;

    Audio55354$19(Audio55354 audio55354)
    {
        this0 = audio55354;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the failure is reported with a toast. No info dialog is shown.
        this0.removeDialog(3);
        
        Toast.makeText(this0, R.string.unable_to_get_track_info, 1).show();
    }

}
