/*
 * Runs when track info cannot be fetched: it closes the loading dialog and tells the user with a
 * long toast.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.widget.Toast;

final class Audio545671_TrackInfoFailedRunnable implements Runnable {
    final Audio545671 audio;

    Audio545671_TrackInfoFailedRunnable(Audio545671 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio545671.DIALOG_GET_METADATA);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
