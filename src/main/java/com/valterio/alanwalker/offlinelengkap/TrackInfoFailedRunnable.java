/*
 * Handles a failed track info lookup by closing progress dialog 3 and showing a long toast; it
 * leaves trackInfoTask, trackInfoItem and the info fields unchanged.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio567704 outer;

    TrackInfoFailedRunnable(final Audio567704 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); //track info progress dialog
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
