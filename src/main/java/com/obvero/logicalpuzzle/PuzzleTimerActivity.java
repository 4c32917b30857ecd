/*
 * Shows one puzzle under a countdown clock and offers a hint, the solution, answer checking,
 * bookmarking and sharing. onCreate binds the views and, when the intent carries a puzzle id,
 * starts a loader; onLoadFinished then fills the screen from that puzzle's row in the content
 * provider. The question goes either into a justified CustomDocumentView or into a plain TextView.
 * With the document view, the bottom buttons and the timer wait for returnComplete(true); with the
 * TextView they appear at once. The timer field, the minute count in time and the on-screen clock
 * are shared by startTimer, the hint and solution dialogs, the time-up dialog and onPause, and
 * every restart begins again from the full length.
 */
package com.obvero.logicalpuzzle;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.hyphen.DefaultHyphenator;
import com.bluejamesbond.text.style.TextAlignment;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.Adapters.CursorPagerAdapter;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.CustomViews.CustomDocumentView;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import java.io.IOException;

public class PuzzleTimerActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,


        CustomDocumentView.ProgressBarDocumentViewListener {
    private String[] projection = {
            "_id",
            "name",
            "question",
            "answer",
            "time_needed",
            "author",
            "hint",
            "puzzle_type",
            "type",
            "question_image",
            "options_image",
            "solution"
    };
    /**
     * puzzleText holds the formatted question and is reused as the body of the share intent;
     * puzzleNameStr holds the raw name used in the share subject.
     */
    String puzzleText, questionImageUrl, puzzleNameStr;
    private String hint, solution;
    /**
     * Image URLs split from the comma-separated options_image column; only the first four are ever
     * loaded.
     */
    String[] optionsImageUrls;
    private CursorPagerAdapter cursorPagerAdapter;
    private ViewPager mViewPager;
    private RelativeLayout bot_button_layout;
    private SharedPrefMan sharedPrefMan;
    private Typeface face_thin, face_medium, heading1;
    private TextView puzzleName;
    private TextView author;
    private TextView timeRemaining;
    private ImageView answerBtn, hintBtn;
    private ImageView questionImage, options_image_1, options_image_2,
            options_image_3, options_image_4;
    private LinearLayout options_image;
    private Button solutionBtn;
    private EditText answerText;
    private ProgressBar topProgressBar;
    /**
     * Row id taken from the intent extras; it builds the content URI for both the loader query and
     * the is_seen update, and it is compared with the single stored bookmark.
     */
    private int puzzleId;
    /**
     * The one running countdown; startTimer cancels any previous instance before creating a new
     * one, so two never tick together.
     */
    CountDownTimer timer;
    /**
     * Numeric answer of the puzzle; a value of exactly 0 is read as "no typed answer", and the
     * input field and check button are then hidden.
     */
    private float answer;
    private InterstitialAd mInterstitialAd;
    /**
     * isSeen mirrors the row's is_seen column as loaded. The two click counters count hint and
     * solution taps for the difficulty-3 rule, and they start from 0 for every new activity
     * instance.
     */
    private int isSeen = 0, num_time_clicked_solution = 0, num_time_clicked_hint = 0;
    /**
     * Countdown length in minutes, read from time_needed; the clock shows it as "MM:00" whenever
     * the timer is idle.
     */
    int time = 0;
    AlertDialog alertDialog = null;
    /**
     * Set in onLoadFinished from whether the question_image and options_image columns are
     * non-empty; they decide whether the image views are shown.
     */
    boolean isQuestionImage, isOptionsImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_puzzle_timer);
        // Below API level 26 the screen is locked to portrait; on newer versions this call is
        // skipped.
        if (Build.VERSION.SDK_INT < 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The interstitial is loaded once here with the same request as the banner; checkForAds
        // and the timer's onFinish show it only when isLoaded() is true.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(CommonMethods.ADMOB_INTERSTITIAL_ID);
        mInterstitialAd.loadAd(adRequest);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        topProgressBar = findViewById(R.id.topProgressBar);
        sharedPrefMan = new SharedPrefMan(this);
        puzzleName = findViewById(R.id.puzzle_name);
        author = findViewById(R.id.author);
        answerBtn = findViewById(R.id.answer_check_btn);
        hintBtn = findViewById(R.id.hint_btn);
        solutionBtn = findViewById(R.id.button_solution);
        answerText = findViewById(R.id.edit_answer);
        bot_button_layout = findViewById(R.id.bot_button_layout);
        // Keeps the display awake while the puzzle and its countdown are on screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is absent, so a missing id loads puzzle 0. An id of -1 or
        // less skips loading and leaves puzzleId at its default 0.
        if (extras.getInt("puzzleId") > -1) {
            puzzleId = extras.getInt("puzzleId");
            fillData();
        }
        timeRemaining = (TextView) findViewById(R.id.time);
        face_thin = Typeface.createFromAsset(getAssets(), "fonts/RR.ttf");
        face_medium = Typeface.createFromAsset(getAssets(), "fonts/RM.ttf");
        heading1 = Typeface.createFromAsset(getAssets(), "fonts/heading1.ttf");
        puzzleName.setTypeface(heading1);
        hintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForAds();
                // With a difficulty of 2 or less the hint opens at once. At difficulty 3 the first
                // three taps only count down (toasts 2, 1, 0) and the fourth tap opens it. Above 3
                // the outer test is always true, so this button never opens the hint and it can
                // only be reached from the time-up dialog; at 4 and above the inner branch still
                // shows the countdown toasts up to three times, then stays silent.
                if (sharedPrefMan.getDifficultSetting() > 2 && (sharedPrefMan.getDifficultSetting() != 3 || num_time_clicked_hint < 3)) {
                    if (sharedPrefMan.getDifficultSetting() >= 3 && num_time_clicked_hint < 3) {
                        num_time_clicked_hint = num_time_clicked_hint + 1;
                        Toast.makeText(PuzzleTimerActivity.this, (3 - (num_time_clicked_hint)) + " Clicks remaining to show the hint!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    solutionHintAlertCreate(hint);
                }
            }
        });
        solutionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForAds();
                // Difficulty 2 or less opens the solution directly. Difficulty 3 needs three
                // counted taps before the fourth opens it. Difficulty 4 only shows the wait toast,
                // and any higher value does nothing, so at those levels the solution comes only
                // from the time-up dialog.
                if (sharedPrefMan.getDifficultSetting() > 2 && (sharedPrefMan.getDifficultSetting() != 3 || num_time_clicked_solution < 3)) {
                    if (sharedPrefMan.getDifficultSetting() == 3 && num_time_clicked_solution < 3) {
                        num_time_clicked_solution = num_time_clicked_solution + 1;
                        Toast.makeText(PuzzleTimerActivity.this, (3 - (num_time_clicked_solution)) + " Clicks remaining to show the solution!", Toast.LENGTH_SHORT).show();
                    } else if (sharedPrefMan.getDifficultSetting() == 4) {
                        Toast.makeText(PuzzleTimerActivity.this, "Please wait till the countdown ends!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    solutionHintAlertCreate(solution);
                }
            }
        });
        questionImage = (ImageView) findViewById(R.id.question_image);
        options_image_1 = (ImageView) findViewById(R.id.options_image_1);
        options_image_2 = (ImageView) findViewById(R.id.options_image_2);
        options_image_3 = (ImageView) findViewById(R.id.options_image_3);
        options_image_4 = (ImageView) findViewById(R.id.options_image_4);
        options_image = (LinearLayout) findViewById(R.id.options_image);
    }

    /**
     * Loader id 0 with no arguments; onCreateLoader builds its query from puzzleId, so puzzleId
     * must be set before this call.
     */
    private void fillData() {
        getLoaderManager().initLoader(0, null, PuzzleTimerActivity.this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Targets the single row ALL_PUZZLE_URI/<puzzleId> with a null projection, so all columns
        // are requested; onLoadFinished needs is_seen as well as the puzzle fields.
        return new CursorLoader(PuzzleTimerActivity.this, ContentProviderPuzzles.ALL_PUZZLE_URI.buildUpon().appendPath("" + puzzleId).build(),
                null, null,
                null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
        // Only the first row is read, because the URI addresses one puzzle by id.
        data.moveToFirst();
        time = data.getInt(data.getColumnIndex("time_needed"));
        // Shows the idle clock, e.g. time 5 gives "05:00".
        timeRemaining.setText(String.format("%02d:%02d", time, 0));
        puzzleNameStr = data.getString(data.getColumnIndex("name"));
        puzzleName.setText(CommonMethods.getFormattedString(puzzleNameStr));
        puzzleText = CommonMethods.getFormattedString(data.getString(data.getColumnIndex("question")));
        // The justified path lays out text in a CustomDocumentView and adds Portuguese-pattern
        // hyphenation. It does not start the timer here: showBelowButtons and startTimer run later
        // from returnComplete, once the view reports completion.
        if (sharedPrefMan.getIsJustify()) {//to justify text
            CustomDocumentView documentView = addDocumentView(puzzleText, 0);
            documentView.getDocumentLayoutParams().setTextAlignment(TextAlignment.JUSTIFIED);
            documentView.getDocumentLayoutParams().setHyphenator(DefaultHyphenator.getInstance(DefaultHyphenator.HyphenPattern.PT));
            documentView.getDocumentLayoutParams().setHyphenated(true);
            documentView.setProgressBar((ProgressBar) findViewById(R.id.topProgressBar));
        } else {
            // The plain path builds a white TextView with 30 px padding and 5 dp of extra line
            // spacing, and it reveals the buttons and starts the countdown straight away.
            final TextView texttv = new TextView(this);
            texttv.setTextColor(Color.WHITE);
            texttv.setTypeface(face_thin);
            texttv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            texttv.setPadding(30, 30, 30, 30);
            texttv.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 1);
            texttv.setText(puzzleText);
            final LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayout.addView(texttv);
            final LinearLayout puzzleLayout = (LinearLayout) findViewById(R.id.puzzle);
            puzzleLayout.addView(linearLayout);
            showBelowButtons();
            startTimer();
        }
        hintBtn.setVisibility(View.VISIBLE);
        solutionBtn.setVisibility(View.VISIBLE);
        hint = CommonMethods.getFormattedString(data.getString(data.getColumnIndex("hint")));
        solution = CommonMethods.getFormattedString(data.getString(data.getColumnIndex("solution")));
        answer = data.getFloat(data.getColumnIndex("answer"));
        // An exact 0 hides the answer input, so such puzzles can only be closed through the menu
        // or by reading the solution.
        if (answer == 0) {
            answerText.setVisibility(View.GONE);
            answerBtn.setVisibility(View.GONE);
        } else {
            answerText.setVisibility(View.VISIBLE);
            answerBtn.setVisibility(View.VISIBLE);
            answerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkSolution();
                }
            });
        }
        // A null or empty question_image leaves the image view untouched.
        if (data.getString(data.getColumnIndex("question_image")) != null && data.getString(data.getColumnIndex("question_image")).length() > 0) {
            isQuestionImage = true;
            questionImageUrl = data.getString(data.getColumnIndex("question_image"));
        } else isQuestionImage = false;
        if (data.getString(data.getColumnIndex("options_image")) != null && data.getString(data.getColumnIndex("options_image")).length() > 0) {
            isOptionsImage = true;
            // Expects at least four comma-separated URLs, one per option view; for example
            // "a,b,c,d" fills views 1 to 4 in order.
            optionsImageUrls = data.getString(data.getColumnIndex("options_image")).split(",");
        } else isOptionsImage = false;
        // Kept so onPause can tell whether the row still needs marking as seen.
        isSeen = data.getInt(data.getColumnIndex("is_seen"));
        author.setText("Submitted by: " + data.getString(data.getColumnIndex("author")));
        if (isQuestionImage) {
            questionImage.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(questionImageUrl)
                    .into(questionImage);
        }
        if (isOptionsImage) {
            options_image.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(optionsImageUrls[0])
                    .into(options_image_1);
            Glide.with(this)
                    .load(optionsImageUrls[1])
                    .into(options_image_2);
            Glide.with(this)
                    .load(optionsImageUrls[2])
                    .into(options_image_3);
            Glide.with(this)
                    .load(optionsImageUrls[3])
                    .into(options_image_4);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (sharedPrefMan.getBookmark() == puzzleId) {
            getMenuInflater().inflate(R.menu.menu_puzzle_timer_bookmarked, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_puzzle_timer_normal, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_bookmark:
                // Setting a new bookmark replaces any earlier one; tapping again on the current
                // bookmark only shows a toast and never clears it.
                if (puzzleId != sharedPrefMan.getBookmark()) {
                    sharedPrefMan.setBookmark(puzzleId);
                    item.setIcon(R.drawable.ic_bookmark_remove_white_24dp);
                } else
                    Toast.makeText(this, "Already bookmarked!", Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Shares the formatted question text followed by a store link, with the puzzle
                // name in the subject.
                String shareBody = puzzleText +
                        " \nDownload the app now: https://play.google.com/store/apps/details?id=com.obvero.logicalpuzzle";
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Puzzlement: " + puzzleNameStr);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
                break;
            case R.id.action_window_close:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        // Leaving the screen stops the countdown and resets the clock to the full length. onResume
        // does not restart it, so the player must start it again from a dialog.
        if (timer != null)
            timer.cancel();
        timeRemaining.setText(String.format("%02d:%02d", time, 0));
        // The first pause marks the row as seen. isSeen is not updated afterwards, so the update
        // repeats on each pause of this instance.
        if (isSeen == 0) {
            ContentValues values = new ContentValues();
            values.put("is_seen", 1);
            getContentResolver().update(ContentProviderPuzzles.ALL_PUZZLE_URI.buildUpon().appendPath("" + puzzleId).build(),
                    values, null, null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void showTimeFinishDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Time's up!");
        // The dialog cannot be dismissed by back or by tapping outside; one of the four items must
        // be chosen.
        dialog.setCancelable(false);
        final CharSequence[] items = {"Hint", "See Solution", "Re-Start Timer", "Close"};
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Items 0 and 1 open the hint or solution dialog, which has its own Start Timer
                // button. Item 2 restarts the full countdown, and item 3 leaves the clock idle.
                if (item == 0) {
                    solutionHintAlertCreate(hint);
                } else if (item == 1) {
                    solutionHintAlertCreate(solution);
                } else if (item == 2) {
                    dialog.dismiss();
                    startTimer();
                } else {
                    dialog.dismiss();
                }
            }
        });
        // Skipped while the activity is finishing, when showing a dialog on it would not be valid.
        if (!PuzzleTimerActivity.this.isFinishing())       //show dialog
            dialog.show();

    }

    public void startTimer() {
        if (timer != null)
            timer.cancel();
        // The length is computed in int milliseconds, so time must stay at or below 35791 minutes
        // to avoid overflow. The 1000 ms interval drives onTick once per second.
        timer = new CountDownTimer(time * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Formats the remaining whole seconds as minutes and seconds, e.g. 119000 ms gives
                // 119 s and shows "01:59".
                int secondsRemaining = (int) (millisUntilFinished / 1000);
                timeRemaining.setText(String.format("%02d:%02d", secondsRemaining / 60,
                        secondsRemaining % 60));
            }

            // When the countdown runs out, the clock is reset, the time-up dialog opens, the
            // interstitial is shown if ready, and the default notification sound plays once.
            public void onFinish() {
                timeRemaining.setText(String.format("%02d:%02d", time, 0));
                showTimeFinishDialog();
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The player releases itself once playback completes, or at once when it fails.
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(PuzzleTimerActivity.this, notification);
                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    // prepare() is synchronous here, so start() follows directly; each catch
                    // releases the player so a failed setup does not hold it.
                    mp.prepare();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mp.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mp.release();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    mp.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mp.release();
                } catch (IOException e) {
                    e.printStackTrace();
                    mp.release();
                }
            }
        };
        timer.start();
    }

    private void checkForAds() {
        // The ad is attempted whenever the stored count is a multiple of 6, e.g. after five
        // counted taps the count is 6. The count only advances past that point when an ad was
        // actually shown, so an unloaded ad is retried on the next tap.
        if (sharedPrefMan.getAdCount() % 6 == 0) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                sharedPrefMan.addAdCount();
            }
        } else {
            sharedPrefMan.addAdCount();
        }
    }

    public void solutionHintAlertCreate(String message) {
        // Opening a hint or solution stops the countdown and shows the full length again. Start
        // Timer then begins a fresh countdown rather than continuing the old one.
        if (timer != null)
            timer.cancel();
        timeRemaining.setText(String.format("%02d:%02d", time, 0));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The message passes through getFormattedString once more, although onLoadFinished already
        // formatted the hint and solution.
        builder.setMessage(CommonMethods.getFormattedString(message));
        builder.setCancelable(false);

        builder.setNegativeButton("close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("Start Timer", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                startTimer();
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void checkSolution() {
        // Empty input shows a field error and is not compared.
        if (answerText.getText().toString().length() == 0) {
            answerText.setError("Type your answer!");
        } else {
            // The typed text is parsed and compared exactly with the stored float. For example,
            // "2.50" matches a stored 2.5. Text that is not a number matches nothing.
            if (CommonMethods.parseAnswer(answerText.getText().toString()) == answer) {
                // A correct answer closes the activity; the toast is still shown because it is
                // created from the activity context before destruction completes.
                finish();
                Toast.makeText(this, "Solved!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Incorrect answer. Please try again!", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void showBelowButtons() {
        bot_button_layout.setVisibility(View.VISIBLE);
    }

    public CustomDocumentView addDocumentView(final CharSequence s, final int type) {
        // The type argument is passed straight to CustomDocumentView; onLoadFinished uses 0.
        final CustomDocumentView documentView = new CustomDocumentView(this, type);

        // Registers this activity so the view's progress reports arrive in returnComplete.
        documentView.setProgressBarDocumentViewListener(PuzzleTimerActivity.this);

        // Set with defaults
        documentView.getDocumentLayoutParams().setTextColor(Color.WHITE);
        documentView.getDocumentLayoutParams().setTextTypeface(face_thin);
        documentView.getDocumentLayoutParams().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        documentView.getDocumentLayoutParams().setTextAlignment(TextAlignment.JUSTIFIED);
        documentView.getDocumentLayoutParams().setInsetPaddingLeft(30);
        documentView.getDocumentLayoutParams().setInsetPaddingRight(30);
        documentView.getDocumentLayoutParams().setInsetPaddingTop(30);
        documentView.getDocumentLayoutParams().setInsetPaddingBottom(30);
        documentView.getDocumentLayoutParams().setLineHeightMultiplier(1f);
        documentView.getDocumentLayoutParams().setReverse(false);
        documentView.setText(s);
        documentView.setProgressBar((ProgressBar) findViewById(R.id.topProgressBar));

        documentView.setFadeInDuration(800);
        documentView.setFadeInAnimationStepDelay(30);
        // Cubic ease-in: with t = elapsed/duration the value is endVal·t³ + startVal. For example,
        // at 400 of 800 ms with start 0 and end 255, this gives 255·0.125 = 31.875.
        documentView.setFadeInTween(new DocumentView.ITween() {

            @Override
            public float get(final float timeMillis, final float startVal, final float endVal,
                             final float durationMillis) {
                float t = timeMillis / durationMillis;
                return endVal * t * t * t + startVal;
            }
        });

        // The document view is wrapped in a full-size vertical layout and appended to the puzzle
        // container, the same structure the TextView path builds.
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.addView(documentView);
        final LinearLayout puzzleLayout = (LinearLayout) findViewById(R.id.puzzle);
        puzzleLayout.addView(linearLayout);
        return documentView;
    }

    @Override
    public void returnComplete(boolean isComplete) {
        if (isComplete) {
            showBelowButtons();
            startTimer();
        }
    }
}
