/*
 * Shows one puzzle whose details all arrive as string arguments: number, name, answer, question,
 * images, hint, solution, tags and seen flag. onCreateView parses those arguments, fills the
 * header, marks the puzzle seen through the content provider and wires the answer, hint, solution
 * and timer buttons. onActivityCreated then creates the shared preferences wrapper and the
 * interstitial ad, and renders the question either as a justified CustomDocumentView or as a plain
 * TextView, depending on a stored preference. The bottom buttons appear at once for the plain
 * view, or later through returnComplete when the document view reports back. The ad check, the
 * options menu and the bookmark action all rely on sharedPrefMan, which exists only after
 * onActivityCreated.
 */
package com.obvero.logicalpuzzle.Fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.hyphen.DefaultHyphenator;
import com.bluejamesbond.text.style.TextAlignment;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.CustomViews.CustomDocumentView;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;
import com.obvero.logicalpuzzle.PuzzleActivity;
import com.obvero.logicalpuzzle.PuzzleTimerActivity;
import com.obvero.logicalpuzzle.R;

/**
 * Implements the document view listener so that a CustomDocumentView built by addDocumentView can
 * call returnComplete once its layout finishes.
 */
public class PuzzleDetailFragment extends Fragment implements CustomDocumentView.ProgressBarDocumentViewListener {
    /**
     * Parsed from the "_id" argument and reused as the path segment for the seen update, the timer
     * intent extra and the bookmark comparison.
     */
    int puzzleId;
    /**
     * Formatted question text, assigned in onActivityCreated and used as the body of the share
     * intent.
     */
    String puzzle;
    String puzzleNameStr;

    /**
     * Loaded in onCreateView and read again in onActivityCreated and addDocumentView, so those
     * must run after onCreateView.
     */
    Typeface face_thin, face_medium, heading1;
    boolean isQuestionImage, isOptionsImage;
    /**
     * The options string is split on commas, and exactly the first four entries are loaded into
     * the four option views.
     */
    String questionImageUrl, optionsImageUrls[];

    EditText answerText;
    /**
     * An answer that parses to zero means the puzzle has no checkable answer; the input field and
     * check button are then hidden.
     */
    float answer;

    AlertDialog alertDialog;
    private InterstitialAd mInterstitialAd;
    private ImageView questionImage;
    private ImageView options_image_1;
    private ImageView options_image_2;
    private ImageView options_image_3;
    private ImageView options_image_4;
    private LinearLayout options_image;
    /**
     * Stays null until onActivityCreated, so only click handlers and later callbacks may use it.
     */
    SharedPrefMan sharedPrefMan;

    private View rootView;
    RelativeLayout bot_button_layout;
    /**
     * Container that addDocumentView appends the question layout to; it is the same view as
     * R.id.puzzle, which the plain-text branch also uses.
     */
    LinearLayout articleList;

    public PuzzleDetailFragment() {
    }

    /**
     * Returns a fragment without arguments; the caller must call setArguments with the string keys
     * read in onCreateView, because getArguments() is dereferenced there directly.
     */
    public static PuzzleDetailFragment newInstance() {

        return new PuzzleDetailFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.single_puzzle_activity, container, false);
        TextView puzzleNumberTv = (TextView) rootView.findViewById(R.id.puzzle_number),
                puzzleNameTv = (TextView) rootView.findViewById(R.id.puzzle_name),
                timer = (TextView) rootView.findViewById(R.id.timer),
                tags = (TextView) rootView.findViewById(R.id.tags),
                author = (TextView) rootView.findViewById(R.id.author);

        answerText = (EditText) rootView.findViewById(R.id.edit_answer);
        ImageView answerCheck = (ImageView) rootView.findViewById(R.id.answer_check_btn);
        ImageView hintBtn= (ImageView) rootView.findViewById(R.id.hint_btn);
        ImageView timerBtn = (ImageView) rootView.findViewById(R.id.timer_btn);
        Button solution_btn = (Button) rootView.findViewById(R.id.button_solution);
        bot_button_layout = (RelativeLayout) rootView.findViewById(R.id.bot_button_layout);

        articleList = (LinearLayout) rootView.findViewById(R.id.puzzle);

        Button timerBut = (Button) rootView.findViewById(R.id.button_timer);

        // Every argument is stored as a String, so numbers are parsed here; a non-numeric "_id" or
        // "answer" throws NumberFormatException.
        puzzleId = Integer.parseInt(getArguments().getString("_id"));
        answer = Float.parseFloat(getArguments().getString("answer"));
        // Both "0" and "0.0" parse to 0, so either one hides the answer controls and leaves
        // checkSolution unreachable.
        if (answer == 0) {
            answerText.setVisibility(View.GONE);
            answerCheck.setVisibility(View.GONE);
        } else {
            answerCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkSolution();

                }
            });
        }
        // A missing key and an empty string are treated the same, as no image.
        if (getArguments().getString("question_image") != null && getArguments().getString("question_image").length() > 0) {
            questionImageUrl = getArguments().getString("question_image");
            isQuestionImage = true;
        } else isQuestionImage = false;
        if (getArguments().getString("options_image") != null && getArguments().getString("options_image").length() > 0) {
            // Needs at least four comma-separated URLs, because indexes 0 to 3 are read below; for
            // example "a,b,c,d,e" loads a to d and ignores e.
            optionsImageUrls = getArguments().getString("options_image").split(",");
            isOptionsImage = true;
        } else isOptionsImage = false;

        puzzleNameStr = getArguments().getString("name");
        puzzleNameTv.setText(CommonMethods.getFormattedString(puzzleNameStr));
        puzzleNumberTv.setText(getArguments().getString("_id") + ".");
        timer.setText(getArguments().getString("time_needed") + " Min");
        tags.setText(getArguments().getString("puzzle_type"));
        author.setText("Submitted by: " + getArguments().getString("author"));
        // The formatted hint and solution are stored as view tags, so the two click listeners can
        // both read their text back from the clicked view and pass it to the same dialog method.
        hintBtn.setTag(CommonMethods.getFormattedString(getArguments().getString("hint")));
        solution_btn.setTag(CommonMethods.getFormattedString(getArguments().getString("solution")));

        //Typeface
        face_thin = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RR.ttf");
        face_medium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RM.ttf");
        heading1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/heading1.ttf");
        puzzleNumberTv.setTypeface(heading1);
        puzzleNameTv.setTypeface(heading1);
        timer.setTypeface(face_medium);
        tags.setTypeface(face_thin);

        //update is_seen
        if (Integer.parseInt(getArguments().getString("is_seen")) == 0) {
            if (getUserVisibleHint()) {
                ContentValues isSeen = new ContentValues();
                isSeen.put("is_seen", 1);
                getActivity().getContentResolver().update(ContentProviderPuzzles.ALL_PUZZLE_URI
                                .buildUpon()
                                .appendPath("" + puzzleId)
                                .build(),
                        isSeen, null, null);
            }
        }

        // Both timer controls start PuzzleTimerActivity with the puzzle id as an int extra named
        // "puzzleId".
        timerBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PuzzleTimerActivity.class);
                intent.putExtra("puzzleId", puzzleId);
                startActivity(intent);
            }
        });

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PuzzleTimerActivity.class);
                intent.putExtra("puzzleId", puzzleId);
                startActivity(intent);
            }
        });

        // Opens the dialog first and then runs the ad check, so the ad, if shown, appears over the
        // dialog.
        hintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passTo = (String) v.getTag();
                solutionHintAlertCreate(passTo);
                checkForAds();
            }
        });

        solution_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passTo = (String) v.getTag();
                solutionHintAlertCreate(passTo);
                checkForAds();
            }
        });


        questionImage = (ImageView) rootView.findViewById(R.id.question_image);
        options_image_1 = (ImageView) rootView.findViewById(R.id.options_image_1);
        options_image_2 = (ImageView) rootView.findViewById(R.id.options_image_2);
        options_image_3 = (ImageView) rootView.findViewById(R.id.options_image_3);
        options_image_4 = (ImageView) rootView.findViewById(R.id.options_image_4);
        options_image = (LinearLayout) rootView.findViewById(R.id.options_image);
        // Glide loads the images asynchronously, bound to this fragment's lifecycle; each view is
        // made visible only when a URL exists.
        if (isQuestionImage) {
            questionImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(questionImageUrl).into(questionImage);
        }
        if (isOptionsImage) {
            options_image.setVisibility(View.VISIBLE);
            Glide.with(this).load(optionsImageUrls[0]).into(options_image_1);
            Glide.with(this).load(optionsImageUrls[1]).into(options_image_2);
            Glide.with(this).load(optionsImageUrls[2]).into(options_image_3);
            Glide.with(this).load(optionsImageUrls[3]).into(options_image_4);
        }

        return rootView;
    }

    /**
     * Uses a counter kept in shared preferences. At a count divisible by seven (including 0) an ad
     * is shown if one has loaded, and only then does the count increase; if none is ready the
     * count stays put, so the next tap tries again. For example, counts 1 to 6 just increment,
     * then at 7 the next ready ad shows and the count becomes 8.
     */
    private void checkForAds() {
        if (sharedPrefMan.getAdCount() % 7 == 0) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                sharedPrefMan.addAdCount();
            }
        } else sharedPrefMan.addAdCount();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Created here rather than in onCreateView; the listeners set there only read it when
        // clicked, which happens after this point.
        sharedPrefMan = new SharedPrefMan(getActivity());
        AdRequest adRequestI = new AdRequest.Builder().build();
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(CommonMethods.ADMOB_INTERSTITIAL_ID);
        // Loading is asynchronous, and isLoaded() in checkForAds stays false until it completes.
        mInterstitialAd.loadAd(adRequestI);

        puzzle = CommonMethods.getFormattedString(getArguments().getString("question"));

        // In the justified path the progress bar stays visible and the bottom buttons wait for
        // returnComplete; the plain path below shows them immediately.
        if (sharedPrefMan.getIsJustify()) {
            CustomDocumentView documentView = addDocumentView(puzzle, 0);
            documentView.setProgressBarDocumentViewListener(this);
            documentView.getDocumentLayoutParams().setTextAlignment(TextAlignment.JUSTIFIED);
            documentView.getDocumentLayoutParams().setHyphenator(DefaultHyphenator.getInstance(DefaultHyphenator.HyphenPattern.PT));
            documentView.getDocumentLayoutParams().setHyphenated(true);
            documentView.setProgressBar((ProgressBar) rootView.findViewById(R.id.progress_bar_documentview));
        } else {
            TextView tv = new TextView(getActivity());
            tv.setTextColor(0xff727272);
            tv.setTypeface(face_thin);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setPadding(30, 30, 30, 30);
            tv.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics()),1);
            // The regex matches a literal backslash followed by n, and the replacement, an escaped
            // newline, inserts a real line break; the two characters \ and n between "a" and "b"
            // become two lines. The raw "question" argument is used here, not the formatted puzzle
            // field.
            tv.setText(getArguments().getString("question").replaceAll("\\\\n", "\\\n"));

            LinearLayout articleLayout = new LinearLayout(getActivity());
            articleLayout.setOrientation(LinearLayout.VERTICAL);
            articleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            articleLayout.addView(tv);

            LinearLayout puzzleLayout = (LinearLayout) rootView.findViewById(R.id.puzzle);
            puzzleLayout.addView(articleLayout);

            // The plain TextView lays out synchronously, so no completion callback will come; the
            // buttons are revealed and the progress bar is removed now.
            showBelowButtons();
            rootView.findViewById(R.id.progress_bar_documentview).setVisibility(View.GONE);
        }

        // The superclass call comes after the views are added, at the end of this method.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shared by the hint and solution buttons. The dialog cannot be cancelled by back or an
     * outside touch, so only its two buttons close it, and "Start Timer" also opens the timer for
     * this puzzle. The message gets the same literal-\n to newline conversion as the plain
     * question.
     */
    public void solutionHintAlertCreate(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message.replaceAll("\\\\n", "\\\n"));
        builder.setCancelable(false);

        builder.setPositiveButton("Start Timer",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(getActivity(), PuzzleTimerActivity.class);
                        intent.putExtra("puzzleId", puzzleId);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton("close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.show();

    }

    private void checkSolution() {

        // Empty input only flags the field with an error and never reaches the comparison.
        if (answerText.getText().toString().length() == 0)
            answerText.setError("Type your answer!");
        else {
            // The comparison is exact float equality after parsing, so "2.50" matches an answer of
            // 2.5. Text that is not a number matches nothing.
            if (CommonMethods.parseAnswer(answerText.getText().toString()) == answer) {
                // The host must be a PuzzleActivity or this cast throws. It moves on to the next page.
                PuzzleActivity activity = (PuzzleActivity) getActivity();
                activity.setCurrentItem(activity.getCurrentItem() + 1, true);
            } else
                Toast.makeText(getActivity(), "Incorrect answer. Please try again!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only one bookmarked id is stored, so the bookmarked menu variant appears just on the puzzle
     * whose id matches it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (sharedPrefMan.getBookmark() == puzzleId) getActivity().getMenuInflater().inflate(R.menu.menu_puzzle_single_bookmarked, menu);
        else getActivity().getMenuInflater().inflate(R.menu.menu_puzzle_single, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_share:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The share text uses the formatted question field set in onActivityCreated,
                // followed by a download line.
                String shareBody = puzzle + " \nDownload the app now: https://play.google.com/store/apps/details?id=com.obvero.logicalpuzzle";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Puzzlement: " + puzzleNameStr);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Puzzle via"));
                break;
            case R.id.action_bookmark:
                // Setting a bookmark replaces any earlier one, since the preference holds a single
                // id; the icon change affects only the current menu item.
                if (puzzleId != sharedPrefMan.getBookmark()) {
                    sharedPrefMan.setBookmark(puzzleId);
                    item.setIcon(R.drawable.ic_bookmark_remove_white_24dp);
                } else Toast.makeText(getActivity(), "Already bookmarked!", Toast.LENGTH_SHORT).show();
                break;
        }
        // Each item, handled or not, is still passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by CustomDocumentView; the buttons are revealed only when it passes true.
     */
    @Override
    public void returnComplete(boolean setVisible) {
        if (setVisible) showBelowButtons();
    }

    private void showBelowButtons() {
        bot_button_layout.setVisibility(View.VISIBLE);
    }

    // =============================================================================================
    // ===== ARTICLE =====
    // ---------------------------------------------------------------------------------------------
    public CustomDocumentView addDocumentView(CharSequence text, int taskType) {

        final CustomDocumentView documentView = new CustomDocumentView(getActivity(), taskType);

        documentView.setProgressBarDocumentViewListener(this);

        documentView.getDocumentLayoutParams().setTextColor(0xff727272);
        documentView.getDocumentLayoutParams().setTextTypeface(face_thin);
        documentView.getDocumentLayoutParams().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        documentView.getDocumentLayoutParams().setTextAlignment(TextAlignment.JUSTIFIED);
        documentView.getDocumentLayoutParams().setInsetPaddingLeft(30);
        documentView.getDocumentLayoutParams().setInsetPaddingRight(30);
        documentView.getDocumentLayoutParams().setInsetPaddingTop(30);
        documentView.getDocumentLayoutParams().setInsetPaddingBottom(30);
        documentView.getDocumentLayoutParams().setLineHeightMultiplier(1f);

        documentView.getDocumentLayoutParams().setReverse(false);

        documentView.setText(text);
        documentView.setFadeInDuration(800);
        documentView.setFadeInAnimationStepDelay(30);
        documentView.setFadeInTween(new DocumentView.ITween() {
            @Override
            public float get(float t, float b, float c, float d) {
                // Cubic ease-in: t is normalised by d and cubed, scaled by c and offset by b. With
                // t=400 and d=800 the result is b + 0.125c, so the fade starts slowly and speeds
                // up.
                return c * ((t /= d) * t * t) + b;
            }
        });

        LinearLayout articleLayout = new LinearLayout(getActivity());
        articleLayout.setOrientation(LinearLayout.VERTICAL);
        articleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        articleLayout.addView(documentView);

        articleList.addView(articleLayout);

        return documentView;
    }
}
