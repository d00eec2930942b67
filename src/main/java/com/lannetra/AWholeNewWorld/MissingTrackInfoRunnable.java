/*
 * Ends a failed track-info load on the owner screen; removeDialog, unlike a dismiss, also drops
 * the managed dialog, so the next load builds it anew.
 */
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
        owner.removeDialog(Audio539337.DIALOG_LOADING_TRACK_INFO);
        // Dismisses the progress dialog and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
