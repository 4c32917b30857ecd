/*
 * Starts UpdateService whenever it receives a broadcast while the device is online. UpdateService
 * itself skips the download if today's puzzles were already fetched.
 */
package com.obvero.logicalpuzzle.Methods.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvero.logicalpuzzle.Methods.CommonMethods;

public class NetworkBroadcast extends BroadcastReceiver {

    public NetworkBroadcast() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the puzzle download once internet is available
        if(CommonMethods.isInternetAvailable(context)) {
            context.startService(new Intent(context, UpdateService.class));
        }
    }
}
