package com.obvero.logicalpuzzle;

import static com.obvero.logicalpuzzle.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.Service.GCMIntentService;
import com.obvero.logicalpuzzle.Methods.Service.UpdateService;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPrefMan prefs = new SharedPrefMan(app);

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    private int puzzles() {
        try (Cursor c = app.getContentResolver().query(ContentProviderPuzzles.ALL_PUZZLE_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private Intent nextService(Class<?> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private void runUpdate(Intent i) {
        Robolectric.buildService(UpdateService.class, i).create().startCommand(0, 1);
    }

    private void push(String... kv) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        app.sendBroadcast(i);
        Intent started = nextService(GCMIntentService.class);
        assertEquals(kv[1], started.getStringExtra("type"));
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    @Test
    public void connectivityChangeDownloadsTodaysPuzzlesOnceAndNotifies() throws Exception {
        TestSupport.server();
        int before = puzzles();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent update = nextService(UpdateService.class);
        runUpdate(update);
        waitFor(() -> puzzles() == before + 2 && notifications() == 1);

        runUpdate(update);
        // AsyncTasks run one after another: once this one is done, a second download would be too.
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) { return null; }
        }.execute();
        waitFor(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(before + 2, puzzles());
        assertEquals(1, notifications());
    }

    @Test
    public void pushMessagesNotifyUpdateAndChangeSettings() throws Exception {
        push("type", "1", "title", "Hi", "message", "Hello");
        assertEquals(1, notifications());
        prefs.setIsNormalNotifications(false);
        push("type", "1", "message", "Muted");
        assertEquals(1, notifications());

        push("type", "2");
        nextService(UpdateService.class);

        prefs.setCurrentVersion(1);
        push("type", "4", "version", "2", "message", "Update now");
        assertEquals(2, notifications());
        assertEquals(2, prefs.getAppUpdateVersion());
        assertEquals("Update now", prefs.getAppUpdateMessage());

        push("type", "10", "url", "http://127.0.0.1:1/new/");
        assertEquals("http://127.0.0.1:1/new/", prefs.getBaseUrl());
    }

    @Test
    public void otherPushNotifiesAndOpenMainActivityShowsIt() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        push("type", "5", "title", "News", "message", "Big news");
        assertEquals(1, notifications());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("News", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Big news", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        main.finish();
    }
}
