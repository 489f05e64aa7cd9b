package com.valterio.alanwalker.offlinelengkap;

import android.widget.Toast;

final class Audio545671$19 implements Runnable {
    final Audio545671 audio;

    Audio545671$19(Audio545671 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
