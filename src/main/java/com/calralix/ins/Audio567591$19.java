package com.calralix.ins;

import android.widget.Toast;

final class Audio567591$19 implements Runnable {
    final Audio567591 this$0;

    @Override
    public final void run() {
        // The dialog is closed before the toast so it does not stay open over the message.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio567591$19(Audio567591 audio567591) {
        this$0 = audio567591;
    }
}
