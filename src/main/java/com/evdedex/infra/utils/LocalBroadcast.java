/*
 * Sends an intent of the given action, with the extras copied in, through the
 * LocalBroadcastManager of Infra's context, so only receivers registered there in this process
 * hear it.
 */
package com.evdedex.infra.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.evdedex.infra.Infra;

/**
 * Broadcasts inside the app's process, for the SDK's own screens.
 */
public class LocalBroadcast {

    public static void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Null extras send a bare intent.
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(Infra.instance.getApplicationContext()).sendBroadcast(intent);
    }
}
