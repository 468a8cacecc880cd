package com.mivorio.dev180329.app414528;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio143655$19 implements Runnable {
    final Audio143655 audio;

    Audio143655$19(Audio143655 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
