/*
 * Decides at startup whether the device still needs registering and, if so, gets a cloud-messaging
 * token and posts it to the app's web server. onCreate posts processData to the main looper.
 * Devices already registered only update visit counters and close; the others go through
 * registerWGcm. From there the order of steps is driven by messages to the handler:
 * MSG_REGISTER_WITH_GCM runs GCMRegistrationTask, whose token leads to MSG_REGISTER_WEB_SERVER and
 * WebServerRegistrationTask, whose reply ends in the success or failure message. SharedPrefMan
 * holds the state shared across steps and launches: the registered flag, the token, the user id
 * and the base URL.
 */
package com.obvero.logicalpuzzle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Created in registerWGcm, or lazily in GCMRegistrationTask when that task finds it null and
     * Play services are present.
     */
    GoogleCloudMessaging gcm;

    private AlertDialog alertDialog;

    private SharedPrefMan sharedPrefMan;

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PREF_GCM_REG_ID = "PREF_GCM_REG_ID";
    /**
     * Token shared between steps: registerWGcm loads it from preferences, and a successful
     * register call on the background thread overwrites it.
     */
    private String gcmRegId;

    /**
     * Written on the background thread by WebServerRegistrationTask just before it is sent.
     */
    String country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        if (Build.VERSION.SDK_INT<26){

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        sharedPrefMan=new SharedPrefMan(this);

        // The handler is bound to the main looper, so processData runs on the UI thread, which it
        // needs because it can show dialogs and toasts. The 100 ms delay lets onCreate return and
        // the layout show first.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                processData();
            }
        };
        mainHandler.postDelayed(myRunnable, 100);
    }

    /**
     * Non-cancelable, so the user must pick a button. Retry reruns processData, which shows this
     * dialog again while there is still no connection. The other button records the device as not
     * registered and moves to MainActivity.
     */
    private void displayNoInternetDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Please connect to internet to register device for daily puzzles and competition. \n" +
                "you can also do that later from the top right menu in the app");

        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                processData();
            }
        });
        builder.setNegativeButton("May be later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                sharedPrefMan.setIsRegistered(false);

                Intent intent= new Intent(RegisterActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.anim_fadein,R.anim.anim_fadeout);
            }
        });

        builder.show();
    }

    /**
     * Marks the device registered when dismissed, so later launches take the registered branch of
     * processData and skip registration. registerWGcm starts the web server request right after
     * showing this dialog, so both proceed together.
     */
    private void showNoGCMDialog(){

        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setMessage("Google play services is not installed on this device \n " +
                "You need to update daily puzzles from top right menu buttons!");
        builder.setCancelable(false);
        builder.setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sharedPrefMan.setIsRegistered(true);
                finish();
                overridePendingTransition(R.anim.anim_fadein,R.anim.anim_fadeout);
            }
        });
        builder.show();
    }

    //process for user registration
    private void processData(){
        boolean isRegistered=sharedPrefMan.getIsRegistered();

        //if user is already registered go to the main screen
        if (isRegistered){
            // Each launch counts a visit. The update-visit counter also grows while the stored
            // current version and the app update version differ.
            sharedPrefMan.addToTotalVisit();
            if (sharedPrefMan.getCurrentVersion()!=sharedPrefMan.getAppUpdateVersion()) {
                sharedPrefMan.addAppUpdateVisits();
            }
            finish();
            overridePendingTransition(R.anim.anim_fadein,R.anim.anim_fadeout);

        }else {
            //if user is not registered
            //check for internet is available
            if(CommonMethods.isInternetAvailable(this)){
                //internet is connected
                sharedPrefMan.addToTotalVisit();
                // Registration continues asynchronously through the handler, and this call returns
                // right away.
                registerWGcm();

            }else {
                //internet is not connected
                Toast.makeText(this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
                displayNoInternetDialog();
            }

        }
    }

    /**
     * Chooses the first step. processData only calls this after finding getIsRegistered() false,
     * so from there the check below sends MSG_REGISTER_WITH_GCM unless the flag changed in
     * between, even when a token is already stored. Without Play services no token is fetched, and
     * the server request goes out with whatever token preferences hold.
     */
    private void registerWGcm(){
        if(CommonMethods.isGooglePlayInstalled(this)){
            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            gcmRegId=sharedPrefMan.getGCMToken();

            if(!TextUtils.isEmpty(gcmRegId)&& sharedPrefMan.getIsRegistered()){
                handler.sendEmptyMessage(MSG_REGISTER_WEB_SERVER);
            }else {
                handler.sendEmptyMessage(MSG_REGISTER_WITH_GCM);
            }
        }else {
            showNoGCMDialog();
            handler.sendEmptyMessage(MSG_REGISTER_WEB_SERVER);
        }
    }

    //handler for gcm registration
    protected static final int MSG_REGISTER_WITH_GCM=101;
    protected static final int MSG_REGISTER_WEB_SERVER=102;
    protected static final int MSG_REGISTER_WEB_SERVER_SUCCESS=103;
    protected static final int MSG_REGISTER_WEB_SERVER_FAILURE=104;

    /**
     * Created on the thread that constructs the activity, and queues each message onto that
     * thread's looper. The tasks' background code reaches it through runOnUiThread. Both end
     * messages close this activity, and only the failure one shows a toast.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_REGISTER_WITH_GCM:
                    new GCMRegistrationTask().execute();
                    break;
                case MSG_REGISTER_WEB_SERVER:
                    new WebServerRegistrationTask().execute();
                    break;
                case MSG_REGISTER_WEB_SERVER_SUCCESS:
                    finish();
                    overridePendingTransition(R.anim.anim_fadein,R.anim.anim_fadeout);
                    break;
                case MSG_REGISTER_WEB_SERVER_FAILURE:
                    Toast.makeText(RegisterActivity.this, "An error has occurred, You can register later from top menu!", Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.anim_fadein,R.anim.anim_fadeout);
                    break;
            }
        }
    };

    /**
     * Fetches a token off the UI thread. If register throws IOException, gcmRegId keeps the value
     * registerWGcm read from preferences, so that value is what onPostExecute receives.
     */
    private class GCMRegistrationTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {

            if (gcm == null && CommonMethods.isGooglePlayInstalled(RegisterActivity.this)){
                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

            }
            try {
                gcmRegId = gcm.register(GCM_SENDER_ID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return gcmRegId;

        }

        @Override
        protected void onPostExecute(String token) {
            // A null token sends no message, so the flow stops here and the activity stays open.
            if(token!=null){
                sharedPrefMan.setGCMToken(token);
                handler.sendEmptyMessage(MSG_REGISTER_WEB_SERVER);
            }
        }
    }

    /**
     * Posts the user id, token and country as a form body to the base URL plus WEB_REGISTER_URL,
     * then hands the reply to onPostExecute. Every failure in doInBackground reports
     * MSG_REGISTER_WEB_SERVER_FAILURE itself and returns null.
     */
    private class WebServerRegistrationTask extends AsyncTask<Void, Void, String>{

        @Override
        protected String doInBackground(Void... voids) {

            URL url = null;

            try {
                url=new URL(sharedPrefMan.getBaseUrl()+ CommonMethods.WEB_REGISTER_URL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(MSG_REGISTER_WEB_SERVER_FAILURE);
                    }
                });
                return null;
            }

            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

            country = tm.getSimCountryIso();

            // An empty SIM country code falls back to the code of the network the device is
            // attached to.
            if(country.length() == 0)
            {
                country = tm.getNetworkCountryIso();
            }

            Map<String,String> params=new HashMap<>();

            params.put("user_id",sharedPrefMan.getUserId());
            params.put("gcm_id",sharedPrefMan.getGCMToken());
            params.put("country",country);

            // Pairs are joined as key=value with & between them, and values are written as they
            // are. HashMap fixes no order, so the three pairs may come out as, for example,
            // country=in&user_id=42&gcm_id=abc.
            StringBuilder bodyBuilder = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

            //constructing the request body
            while (iterator.hasNext())
            {
                Map.Entry<String, String> param = iterator.next();
                bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
                if (iterator.hasNext()) bodyBuilder.append('&');
            }
            byte[] bytes = bodyBuilder.toString().getBytes();

            HttpURLConnection conn = null;

            String responseText="";

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(10000);
                // The declared length must equal the number of bytes written below, which is why
                // the body is fully built before connecting.
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();

                int status = conn.getResponseCode();

                // On any status other than 200, the thrown IOException skips reading the body and
                // its catch reports the failure.
                if (status != 200) {
                    throw new IOException("Request failed with error code " + status);

                } else {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    while ((line=bufferedReader.readLine())!=null)
                    {
                        // Lines are joined with no separator between them.
                        responseText+=line;
                    }
                }
            } catch (ProtocolException e) {
                // ProtocolException is a subclass of IOException. Both branches report the failure
                // and return null the same way.
                e.printStackTrace();
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(MSG_REGISTER_WEB_SERVER_FAILURE);
                    }
                });
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(MSG_REGISTER_WEB_SERVER_FAILURE);
                    }
                });
                return null;
            }finally {
                // Runs on every path, including the returns in the catch blocks, so an opened
                // connection is released before the method exits.
                if (conn != null) conn.disconnect();
            }

            return responseText;
        }

        @Override
        protected void onPostExecute(String responseText) {
            // null means the failure was already reported in doInBackground.
            if (responseText == null) return;
            try {
                JSONObject object= new JSONObject(responseText);
                // A reply that is not JSON, or has no boolean "error" field, throws JSONException
                // and is reported as a failure below.
                if(object.getBoolean("error")){
                    handler.sendEmptyMessage(MSG_REGISTER_WEB_SERVER_FAILURE);
                }else {
                    // The success message is handled only after this method returns, so the
                    // preferences below are saved before the handler's finish runs.
                    handler.sendEmptyMessage(MSG_REGISTER_WEB_SERVER_SUCCESS);
                    sharedPrefMan.setIsRegistered(true);
                    // The server's user_id replaces the stored one and is sent with the next
                    // registration request.
                    sharedPrefMan.setUserId(object.getString("user_id"));

                    Intent intent =new Intent(RegisterActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.anim_fadein,R.anim.anim_fadeout);

                }

            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_REGISTER_WEB_SERVER_FAILURE);
            }
        }
    }

}
