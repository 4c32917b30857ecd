/*
 * Fetches the day's new puzzles from the server and adds them to the local puzzle store, at most
 * once per calendar day. A start runs downloadData, which either stops the service or posts a
 * message to the handler. The handler launches DownloadDataTask: its background step performs the
 * GET, and its onPostExecute parses the JSON, inserts each puzzle through the content provider,
 * posts a notification and records the date. The SharedPrefMan created in onStartCommand is shared
 * with the task. The date is recorded only after a successful parse, so a failed day is retried on
 * a later start.
 */
package com.obvero.logicalpuzzle.Methods.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.obvero.logicalpuzzle.MainActivity;
import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.Database.PuzzleTable;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;
import com.obvero.logicalpuzzle.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {

    NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    SharedPrefMan sharedPrefMan;

    private static final int MSG_DOWNLOAD_PUZZLE_DATA = 200, MSG_DOWNLOAD_PUZZLE_DATA_SUCCESS = 201, MSG_DOWNLOAD_PUZZLE_DATA_FAILURE = 202;

    public UpdateService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPrefMan = new SharedPrefMan(this);
        downloadData();
        // START_NOT_STICKY means the system does not restart the service if the process is killed
        // mid-download. A later start retries, because the date was not recorded.
        return START_NOT_STICKY;
    }

    private void sendNotificationSimple(String message, String title) {

        // Posts only when the normal-notification preference is on. Ids fall between 1000 and
        // 9998, as in GCMIntentService.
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
                    .setDefaults(Notification.DEFAULT_SOUND);

            builder.setContentIntent(contentIntent);
            int random = new Random().nextInt(8999) + 1000;
            mNotificationManager.notify(random, builder.build());
        }
    }

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the service,
     * which is the main thread. AsyncTask.execute has to be called from that thread. Only the
     * download-start code is acted on here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DOWNLOAD_PUZZLE_DATA) {
                new DownloadDataTask().execute();
            }
        }
    };

    /**
     * Dates are compared as the strings returned by CommonMethods.getCurrentDate. If today's
     * string equals the stored one, or there is no connection, the service stops at once.
     */
    private void downloadData() {
        // Download only once per day and only with internet available
        if(!CommonMethods.getCurrentDate().equals(sharedPrefMan.getLastPuzzleUpdated()) && CommonMethods.isInternetAvailable(this)) {
            handler.sendEmptyMessage(MSG_DOWNLOAD_PUZZLE_DATA);
        } else {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class DownloadDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            URL url = null;
            String responseString = "";
            try {
                // The request URL is the stored base URL, then the download path, a slash and
                // today's date, so each day asks for its own set.
                url = new URL(sharedPrefMan.getBaseUrl() + CommonMethods.PUZZLE_DOWNLOAD_URL + "/" + CommonMethods.getCurrentDate());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_DOWNLOAD_PUZZLE_DATA_FAILURE);
                return responseString;
            }

            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                int statusCode = urlConnection.getResponseCode();
                // Any status other than 200 is thrown as IOException and handled like a network
                // error, which leaves the response empty.
                if (statusCode == 200) {
                    // readLine drops line breaks, so the body is joined without them, and the JSON
                    // parse does not need them.
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        responseString += line;
                    }
                    handler.sendEmptyMessage(MSG_DOWNLOAD_PUZZLE_DATA_SUCCESS);
                } else {
                    // Status code is not 200
                    throw new IOException("Request failed with error code " + statusCode);
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_DOWNLOAD_PUZZLE_DATA_FAILURE);

            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_DOWNLOAD_PUZZLE_DATA_FAILURE);

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // This runs on the main thread. An empty or malformed body throws JSONException and
            // lands in the catch, and in every case the finally stops the service.
            try {
                JSONObject jsonObject = new JSONObject(result);
                boolean isError = jsonObject.getBoolean("error");
                // Both error and new_puzzles must be present, because new_puzzles is read before
                // error is checked. A missing key goes to the catch.
                JSONArray array = jsonObject.getJSONArray("new_puzzles");
                if(isError) {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_PUZZLE_DATA_FAILURE);
                    return;
                }else {
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject puzzleObject = array.getJSONObject(i);
                        dbInsertPuzzle(puzzleObject);
                    }

                    // The notification and the date are recorded after the loop, even if
                    // dbInsertPuzzle skipped some puzzles.
                    sendNotificationSimple("Daily puzzles and Tournament arrived, Check them now!", "New Puzzles");
                    sharedPrefMan.setLastPuzzleUpdated(CommonMethods.getCurrentDate());
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_PUZZLE_DATA_FAILURE);
                e.printStackTrace();
            } finally {
                stopSelf();
            }
        }
    }

    /**
     * Maps one server object to a puzzle row and inserts it through
     * ContentProviderPuzzles.ALL_PUZZLE_URI. answer, is_liked, time_needed and is_seen arrive as
     * strings and are stored as integers, so "30" becomes 30, while rating is kept as a string.
     */
    private void dbInsertPuzzle(JSONObject object) {
        // Insert new entries to DB
        ContentValues values = new ContentValues();

        // A missing required key throws JSONException, which is caught here. That one puzzle is
        // skipped and the loop moves on to the next.
        try {
            values.put(PuzzleTable.COLUMN_NAME, object.getString("name"));
            values.put(PuzzleTable.COLUMN_QUESTION, object.getString("question"));
            values.put(PuzzleTable.COLUMN_HINT, object.getString("hint"));
            values.put(PuzzleTable.COLUMN_ANSWER, Integer.parseInt(object.getString("answer")));
            values.put(PuzzleTable.COLUMN_SOLUTION, object.getString("solution"));
            values.put(PuzzleTable.COLUMN_RATING, object.getString("rating"));
            values.put(PuzzleTable.COLUMN_IS_LIKED, Integer.parseInt(object.getString("is_liked")));
            values.put(PuzzleTable.COLUMN_PUZZLE_TYPE, object.getString("puzzle_type"));
            values.put(PuzzleTable.COLUMN_DRAWABLE, object.getString("drawable"));
            values.put(PuzzleTable.COLUMN_TIME_NEEDED, Integer.parseInt(object.getString("time_needed")));
            values.put(PuzzleTable.COLUMN_IS_SEEN, Integer.parseInt(object.getString("is_seen")));
            values.put(PuzzleTable.COLUMN_TYPE, object.getString("type"));
            // optString gives an empty string when an image key is absent, so puzzles without
            // images still insert.
            values.put(PuzzleTable.COLUMN_QUESTION_IMAGE, object.optString("question_image"));
            values.put(PuzzleTable.COLUMN_OPTIONS_IMAGE, object.optString("options_image"));
            values.put(PuzzleTable.COLUMN_AUTHOR, object.getString("author"));
            getContentResolver().insert(ContentProviderPuzzles.ALL_PUZZLE_URI, values);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
