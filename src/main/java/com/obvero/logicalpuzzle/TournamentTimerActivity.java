/*
 * Downloads today's competition puzzle from the server in a background task, shows its name and
 * question, and starts a countdown of its time_needed minutes. Each tick stores the whole seconds
 * left. A correct typed answer submits that number as the score, and the end of the timer submits
 * 0. post does the form-encoded HTTP round trip off the main thread. readReply checks each reply
 * back on the main thread and closes the screen on any error. The stored competition status
 * becomes 2 when the puzzle appears and 1 once the server accepts a score.
 */
package com.obvero.logicalpuzzle;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Today's competition puzzle. It counts down the puzzle's time; a right answer scores the seconds
 * left and time's up scores 0. Once the puzzle shows, today counts as forfeited until a score is
 * accepted.
 */
public class TournamentTimerActivity extends AppCompatActivity {

    private SharedPrefMan sharedPrefMan;
    private TextView timeRemaining, puzzleName;
    private EditText answerText;
    private CountDownTimer timer;
    /**
     * Parsed from the reply's answer text and compared with == against the parsed typed answer, so
     * the two must come out as the same float value.
     */
    private float answer;
    /**
     * Updated on each tick; this is the number a right answer submits.
     */
    private int secondsRemaining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_puzzle_timer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Competition");
        sharedPrefMan = new SharedPrefMan(this);
        timeRemaining = (TextView) findViewById(R.id.time);
        puzzleName = (TextView) findViewById(R.id.puzzle_name);
        answerText = (EditText) findViewById(R.id.edit_answer);
        ImageView answerBtn = (ImageView) findViewById(R.id.answer_check_btn);
        answerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSolution();
            }
        });
        // The puzzle and the timer appear only if this download's reply passes readReply.
        new DownloadTournamentPuzzle().execute();
    }

    private void showPuzzle(JSONObject json) throws JSONException {
        puzzleName.setText(CommonMethods.getFormattedString(json.getString("name")));
        TextView question = new TextView(this);
        question.setTextColor(Color.WHITE);
        question.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        question.setPadding(30, 30, 30, 30);
        question.setText(CommonMethods.getFormattedString(json.getString("question")));
        ((LinearLayout) findViewById(R.id.puzzle)).addView(question);
        answer = Float.parseFloat(json.getString("answer"));
        findViewById(R.id.topProgressBar).setVisibility(View.GONE);
        // Leaving from here on forfeits today's competition.
        sharedPrefMan.setCurrCompStatus(2);
        // time_needed is in minutes; startTimer converts it to milliseconds.
        startTimer(Integer.parseInt(json.getString("time_needed")));
    }

    private void startTimer(int minutes) {
        // Example: 3 minutes gives 3*60*1000 = 180000 ms, with a tick every 1000 ms. The product
        // is int arithmetic, so it stays in range only up to about 35791 minutes.
        timer = new CountDownTimer(minutes * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the partial second: 179999 ms left gives 179, shown as
                // 02:59.
                secondsRemaining = (int) (millisUntilFinished / 1000);
                timeRemaining.setText(String.format("%02d:%02d", secondsRemaining / 60,
                        secondsRemaining % 60));
            }

            public void onFinish() {
                // onFinish is not preceded by a tick at zero, so the display is set to 00:00 here.
                timeRemaining.setText(String.format("%02d:%02d", 0, 0));
                Toast.makeText(TournamentTimerActivity.this, "Time's up!", Toast.LENGTH_SHORT).show();
                submitScore(0);
            }
        };
        timer.start();
    }

    private void checkSolution() {
        // Empty input gets an inline error and no score. Any other input is parsed by
        // CommonMethods.parseAnswer and compared exactly with answer.
        if (answerText.getText().toString().length() == 0) {
            answerText.setError("Type your answer!");
        } else if (CommonMethods.parseAnswer(answerText.getText().toString()) == answer) {
            // The score is the whole seconds at the last tick, so a right answer at 02:59 scores
            // 179.
            submitScore(secondsRemaining);
        } else {
            Toast.makeText(this, "Incorrect answer. Please try again!", Toast.LENGTH_SHORT).show();
        }
    }

    private void submitScore(int score) {
        // timer is null before a puzzle has been shown. Cancelling it stops a later onFinish from
        // posting a second score of 0.
        if (timer != null) {
            timer.cancel();
        }
        Map<String, String> params = new HashMap<>();
        params.put("user_id", sharedPrefMan.getUserId());
        params.put("day_num", sharedPrefMan.getCurrCompDate());
        params.put("score", String.valueOf(score));
        // Sends the same user_id and day_num as the download, so the score goes with the same user
        // and day as the puzzle.
        new SubmitScore().execute(params);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps ticks and onFinish from running against a destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the parameters form-encoded to the given path of the web server and returns the reply,
     * or an empty string when the request fails.
     */
    private String post(String path, Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        String response = "";
        HttpURLConnection conn = null;
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // An ampersand goes before every pair except the first, in the map's iteration
                // order, e.g. user_id=7&score=30. Only values are URL-encoded; keys are written as
                // they are.
                if (body.length() != 0) body.append('&');
                body.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes();
            conn = (HttpURLConnection) new URL(sharedPrefMan.getBaseUrl() + path).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length mode sends bytes.length as the Content-Length and streams the body
            // without buffering it.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // Any status other than 200 becomes an IOException, so no error page is read as the
            // reply.
            if (conn.getResponseCode() != 200) {
                throw new IOException("Request failed with error code " + conn.getResponseCode());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // readLine drops line ends and the lines are joined with no separator; a JSON
                // reply parses the same either way.
                response += line;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the connection is released on every path.
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    /**
     * Shows the reply's error_type and closes when the reply says error or cannot be read;
     * returns the reply otherwise.
     */
    private JSONObject readReply(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // A missing error key throws JSONException and is handled like an unreadable reply.
            if (!json.getBoolean("error")) {
                return json;
            }
            Toast.makeText(this, json.getString("error_type"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Toast.makeText(this, "An error has occurred, please try again later!", Toast.LENGTH_SHORT).show();
        }
        // Both failure paths close the screen. Callers must still check for null, because finish
        // does not stop the code that runs after it.
        finish();
        return null;
    }

    private class DownloadTournamentPuzzle extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            // Runs on the background thread, because post's blocking network call cannot run on
            // the main thread.
            params.put("user_id", sharedPrefMan.getUserId());
            params.put("day_num", sharedPrefMan.getCurrCompDate());
            return post(CommonMethods.DOWNLOAD_TOURNAMENT_PUZZLE, params);
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject json = readReply(result);
            try {
                if (json != null) showPuzzle(json);
            } catch (JSONException e) {
                // Passing the empty string forces readReply's unreadable-reply path: a toast, then
                // finish.
                readReply("");
            }
        }
    }

    private class SubmitScore extends AsyncTask<Map<String, String>, Void, String> {
        @Override
        protected String doInBackground(Map<String, String>... params) {
            // Only the first map is used, and submitScore passes exactly one.
            return post(CommonMethods.SUBMIT_TOURNAMENT_SCORE, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Status 1 is stored only after the server accepts the score. On failure the 2 set by
            // showPuzzle remains, and readReply has already closed the screen.
            if (readReply(result) != null) {
                sharedPrefMan.setCurrCompStatus(1);
                finish();
            }
        }
    }
}
