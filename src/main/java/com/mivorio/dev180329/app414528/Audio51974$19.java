package com.mivorio.dev180329.app414528;

import android.widget.Toast;

final class Audio51974$19
    implements Runnable
{

    final Audio51974 owner;

    Audio51974$19(Audio51974 audio)
    {
        owner = audio;
    }

    /**
     * Runs when track info could not be fetched: dismisses dialog 3 and shows a long toast.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
