/*
 * Receiver for audio broadcasts that takes no action: onReceive ignores every intent it gets.
 */
package com.ixlerel.dev500880.app740109;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
