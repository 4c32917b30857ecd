/*
 * Handles each incoming push message on an IntentService worker thread and dispatches on its
 * numeric type extra. Type 1 posts a plain notification if the user allows them, and type 2 starts
 * UpdateService to fetch puzzles. Type 4 records an app-update offer when its version differs from
 * the current one, and type 10 stores a new base URL. Other types from 3 up post a notification
 * that carries the message extras. The wake lock from GCMBroadcastReceiver is released after the
 * dispatch.
 */
package com.obvero.logicalpuzzle.Methods.Service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvero.logicalpuzzle.MainActivity;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;
import com.obvero.logicalpuzzle.R;

import java.util.Random;

public class GCMIntentService extends IntentService {


    public static final int NOTIFICATION_ID = 1000;
    NotificationManager mNotificationManager;
    SharedPrefMan sharedPrefMan;
    NotificationCompat.Builder builder;
    private String day_num;
    private static final int MSG_DOWNLOAD_PUZZLE_DATA = 200, MSG_DOWNLOAD_PUZZLE_DATA_SUCCESS = 201, MSG_DOWNLOAD_PUZZLE_DATA_FAILURE = 202;
    public GCMIntentService() {
        super(GCMIntentService.class.getName());
    }

    /*
     * Types of Notifications: 1) Normal Messages, 2) Puzzle Updates, 4) App Update,
     * 10) Base URL change, any other type from 3 up) News and Updates.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        sharedPrefMan = new SharedPrefMan(this);
        // Nothing is done unless type is present. Types of 0 or below match no branch and go
        // straight to the wake-lock release.
        if(!extras.isEmpty() && extras.getString("type") != null) {
            // type arrives as a string extra and is parsed as a decimal integer.
            int typeNotification = Integer.parseInt(extras.getString("type"));
            if(typeNotification == 1) {
                // Normal Messages Type of RemoteNotification --- Type 1
                String message = (!extras.isEmpty()) ? extras.getString("message") : "";
                // A fixed title is used when none is sent, but message can still be null.
                String title = (!extras.isEmpty() && extras.getString("title") != null)?extras.getString("title"):"Notification from Puzzler";
                sendNotificationSimple(message, title);
            }else if(typeNotification == 2) {
                // For Downloading Data from Server
                startService(new Intent(this, UpdateService.class));
            }else if(typeNotification >= 3) {
                // Example: with a current version of 12, a push carrying version 13 posts a
                // notification and stores 13 and its message, while a push carrying 12 does
                // nothing. The version extra is parsed as an integer.
                if(typeNotification == 4) {
                    // In case of APP UPDATE
                    if (sharedPrefMan.getCurrentVersion() != Integer.parseInt(extras.getString("version"))) {
                        sendNotification(intent);
                        sharedPrefMan.setAppUpdateVersion(Integer.parseInt(extras.getString("version")));
                        sharedPrefMan.setAppUpdateMessage(extras.getString("message"));
                        sharedPrefMan.addAppUpdateVisits();
                    }
                }else if(typeNotification == 10) {
                    // Only the stored preference changes here. No notification is shown.
                    sharedPrefMan.setBaseUrl(extras.getString("url"));
                }else {
                    sendNotification(intent);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Intent intent) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Broadcasts the same extras inside the app under CommonMethods.ALERT_ACTION, so any
        // registered receiver gets the message as well as the notification tray.
        Intent mIntent = new Intent(CommonMethods.ALERT_ACTION);
        mIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);

        Intent intentMain = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already at the top of the stack instead of stacking a
        // new one.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentMain.putExtras(intent.getExtras());

        Bundle extras = intent.getExtras();
        String message = (!extras.isEmpty()) ? extras.getString("message") : "";
        String title = (!extras.isEmpty() && extras.getString("title") != null)?extras.getString("title"):"Notification from Puzzler";

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity and
        // replaces its extras with those of the latest call.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setColor(this.getResources().getColor(R.color.colorPrimary))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_SOUND);

        builder.setContentIntent(contentIntent);
        // nextInt(8999) gives 0 to 8998, so ids run from 1000 to 9998. A fresh id for each call
        // keeps earlier notifications from being replaced.
        int random = new Random().nextInt(8999) + 1000;
        mNotificationManager.notify(random, builder.build());

    }

    private void sendNotificationSimple(String message, String title) {
        // Unlike sendNotification, this path posts only when the user's normal-notification
        // preference is on, and it opens MainActivity without extras.
        if(sharedPrefMan.getIsNormalNotifications()) {
            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(this, MainActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(this.getResources().getColor(R.color.colorPrimary))
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(android.app.Notification.DEFAULT_SOUND);

            builder.setContentIntent(contentIntent);
            int random = new Random().nextInt(8999) + 1000;
            mNotificationManager.notify(random, builder.build());
        }
    }
}
