/*
 * Broadcast receiver whose onReceive ignores its context and intent, so every broadcast it gets is
 * dropped.
 */
package com.mellavia.adexeandnaumusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@SuppressWarnings("unused") Context context, @SuppressWarnings("unused") Intent intent) {
    }
}
