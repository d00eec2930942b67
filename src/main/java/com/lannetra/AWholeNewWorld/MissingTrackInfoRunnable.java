package com.lannetra.AWholeNewWorld;

import android.widget.Toast;

final class MissingTrackInfoRunnable
    implements Runnable
{

    final Audio539337 owner;

    MissingTrackInfoRunnable(Audio539337 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast, since 1 is LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
