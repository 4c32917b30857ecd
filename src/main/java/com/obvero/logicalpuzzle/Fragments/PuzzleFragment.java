/*
 * Shows stored puzzles in a list backed by a content-provider cursor, lets the user switch between
 * four filters, and hosts a rating prompt inside the layout plus a feedback form. The chosen
 * filter is kept in SharedPrefMan and also serves as the loader id. openFilteredResults saves it,
 * filterData restarts that loader, onCreateLoader builds the matching query, and onLoadFinished
 * swaps the result into PuzzleAdapter or falls back to the full list. The rating prompt is a
 * two-step state held in ratingButton and isRateGiven. Its second step either opens the store page
 * or opens a feedback dialog whose text SubmitFeedback posts from an AsyncTask.
 */
package com.obvero.logicalpuzzle.Fragments;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.Adapters.PuzzleAdapter;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;
import com.obvero.logicalpuzzle.PuzzleActivity;
import com.obvero.logicalpuzzle.PuzzleTimerActivity;
import com.obvero.logicalpuzzle.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own cursor-loader callback and row click listener. Loaders come from the
 * activity's framework LoaderManager, so a loader for an earlier filter id stays registered next
 * to the current one.
 */
public class PuzzleFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {


    private static final String ARG_SECTION_NUMBER = "section_number";
    private ListView puzzleList;
    private PuzzleAdapter adapter;
    private SharedPrefMan sharedPrefMan;
    private RelativeLayout relRating;
    private ImageView close_rating_layout;
    private ProgressBar topProgressBar;
    /**
     * Picks which branch the second tap takes: true after a positive first answer (rate flow),
     * false after a negative one (feedback flow). Starts true.
     */
    private boolean isRateGiven = true;
    /**
     * Is 0 while the prompt shows its first question and 1 after either button has been tapped
     * once. Nothing in this class sets it back to 0.
     */
    private int ratingButton = 0;
    /**
     * Shown and hidden together with relRating in each place the prompt opens or closes.
     */
    private View back_rate;
    /**
     * Holds the text taken from the feedback dialog; SubmitFeedback reads this field when it
     * builds the request body.
     */
    private String feedback;
    private AlertDialog alertDialog;

    /**
     * Stores the section number in the argument bundle, which the framework keeps and restores
     * along with the fragment.
     */
    public static PuzzleFragment newInstance(int sectionNumber) {
        PuzzleFragment fragment = new PuzzleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sharedPrefMan = new SharedPrefMan(getActivity());
        // The saved filter criteria is used as the loader id, so the first load shows the last
        // chosen filter. initLoader reuses an existing loader with that id instead of creating a
        // new one.
        getActivity().getLoaderManager().initLoader(sharedPrefMan.getFilterCriteria(), null, this);
        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        adapter = new PuzzleAdapter(getActivity(), null, 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_puzzles, container, false);
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        puzzleList = (ListView) rootView.findViewById(R.id.puzzle_list_view);
        relRating = (RelativeLayout) rootView.findViewById(R.id.relRating);
        close_rating_layout = (ImageView) rootView.findViewById(R.id.close_rating_layout);
        back_rate = rootView.findViewById(R.id.back_rate);
        topProgressBar = (ProgressBar) rootView.findViewById(R.id.topProgressBar);
        puzzleList.setAdapter(adapter);
        puzzleList.setOnItemClickListener(this);
        // Cleared on each view creation, so a new dialog never starts from old text.
        feedback = "";
        setHasOptionsMenu(true);
        // The prompt's views are looked up inside relRating and made final so the listeners below
        // can relabel them.
        final TextView textView = (TextView) relRating.findViewById(R.id.text_rating);
        final Button posButton = (Button) relRating.findViewById(R.id.btn_positive);
        final Button negButton = (Button) relRating.findViewById(R.id.btn_negative);

        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // First tap switches the prompt to the rate question and records the positive
                // choice. Clearing the button icons leaves only the new labels.
                if (ratingButton == 0) {
                    ratingButton = 1;
                    textView.setText("Rate us 5 stars!");
                    negButton.setText("Later");
                    posButton.setText("Sure, Take me there!");
                    negButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    posButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    isRateGiven = true;
                } else if (isRateGiven) {
                    if (CommonMethods.isInternetAvailable(getActivity())) {
                        sharedPrefMan.setIsRate(true);
                        String appPackageName = getActivity().getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        relRating.setVisibility(View.GONE);
                        back_rate.setVisibility(View.GONE);
                    } else {
                        relRating.setVisibility(View.GONE);
                        back_rate.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "No Internet, We'll remind you later!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // On a second tap after a negative answer, the feedback form opens. The prompt
                    // stays visible until the dialog is cancelled or the post finishes.
                    if (CommonMethods.isInternetAvailable(getActivity())) {
                        showFeedbackDialog();
                    } else {
                        relRating.setVisibility(View.GONE);
                        back_rate.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "No Internet, We'll remind you later, Thanks!", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        // Closing with the icon saves nothing, so the prompt can return on a later qualifying
        // visit.
        close_rating_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relRating.setVisibility(View.GONE);
                back_rate.setVisibility(View.GONE);
            }
        });

        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // First tap on this button switches to the feedback question and sets isRateGiven
                // to false. That routes the positive button's next tap to the feedback dialog.
                if (ratingButton == 0) {
                    ratingButton = 1;
                    textView.setText("Let us know how we can improve!");
                    negButton.setText("You're doing okay");
                    posButton.setText("Give Feedback!");
                    negButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    posButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    isRateGiven = false;

                } else {
                    // On the second tap, "Later" after a positive answer only hides the prompt.
                    // "You're doing okay" after a negative answer also marks the user as rated, so
                    // it stops appearing.
                    if (isRateGiven) {
                        Toast.makeText(getActivity(), "We'll remind you later, Thanks!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "We'll try to make it better, Thanks!", Toast.LENGTH_SHORT).show();
                        sharedPrefMan.setIsRate(true);
                    }
                    relRating.setVisibility(View.GONE);
                    back_rate.setVisibility(View.GONE);
                }

            }
        });
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The prompt appears when the visit count is a multiple of 20 (for example 0, 20 or 40)
        // and the user has not been marked as rated.
        if (sharedPrefMan.getTotalVisit() % 20 == 0) {
            if (!sharedPrefMan.getIsRate()) {
                relRating.setVisibility(View.VISIBLE);
                back_rate.setVisibility(View.VISIBLE);
            }
        }

        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The dialog is not cancelable, so back presses and outside taps do not close it; only SUBMIT
     * or CANCEL end it.
     */
    private void showFeedbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Feedback");
        builder.setCancelable(false);
        final EditText input = new EditText(getActivity());
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setLines(3);
        builder.setView(input);
        builder.setIcon(R.drawable.ic_sad);
        builder.setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty text is not posted and only sets an error on the input. Non-empty text
                // starts the background post.
                feedback = input.getText().toString();
                final String userid = sharedPrefMan.getUserId();
                if (feedback.length() > 0) {
                    submitFeedback(feedback, userid);
                } else {
                    input.setError("Please enter the feedback!");
                }
            }
        });
        // Cancelling hides the prompt without marking the user as rated, so it can return later.
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                relRating.setVisibility(View.GONE);
                back_rate.setVisibility(View.GONE);
            }
        });
        builder.show();
    }

    /**
     * Starts the background post. The task reads the feedback field and preferences itself, and
     * handles the reply in onPostExecute.
     */
    private void submitFeedback(String feedback, String userid) {
        new SubmitFeedback().execute();
    }

    /**
     * Maps the loader id to a query on the puzzles URI, each sorted by highest _id first. Id 0
     * returns all rows, 1 rows with is_liked = 1, 2 rows with is_seen = 0, and 3 rows whose
     * puzzle_type contains the saved tag. Any other id gets null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        switch (i) {
            case 0:
                return new CursorLoader(getActivity(),
                        ContentProviderPuzzles.ALL_PUZZLE_URI,
                        null,
                        null,
                        null,
                        "_id DESC");
            case 1:
                return new CursorLoader(getActivity(),
                        ContentProviderPuzzles.ALL_PUZZLE_URI,
                        null,
                        "is_liked = ?",
                        new String[]{"1"},
                        "_id DESC");
            case 2:
                return new CursorLoader(getActivity(),
                        ContentProviderPuzzles.ALL_PUZZLE_URI,
                        null,
                        "is_seen = ?",
                        new String[]{"0"},
                        "_id DESC");

            case 3:
                // The tag is trimmed and wrapped in % so LIKE matches it anywhere in puzzle_type;
                // for example, "logic" matches "logic, math". The length check uses the untrimmed
                // tag, so a tag of only spaces becomes "%%". With no tag, the query equals id 0.
                if (sharedPrefMan.getFilterTag().length() > 0) {
                    return new CursorLoader(getActivity(),
                            ContentProviderPuzzles.ALL_PUZZLE_URI,
                            null,
                            "puzzle_type LIKE ? ",
                            new String[]{"%" + sharedPrefMan.getFilterTag().trim() + "%"},
                            "_id DESC");
                } else {
                    return new CursorLoader(getActivity(),
                            ContentProviderPuzzles.ALL_PUZZLE_URI,
                            null,
                            null,
                            null,
                            "_id DESC");
                }

            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Older loaders stay registered and can deliver again, which is why the id is compared
        // with the saved criteria before swapping.
        if (cursor.getCount() > 0) {
            // Only the loader for the currently selected filter feeds the list
            if (loader.getId() == sharedPrefMan.getFilterCriteria()) {
                adapter.swapCursor(cursor);
            }
        } else {
            Toast.makeText(getActivity(), "Selected filter is empty", Toast.LENGTH_SHORT).show();
            // An empty result falls back to loader 0 with no tag and reloads, so the list leaves
            // the empty filter instead of showing nothing. An empty All has nothing to fall back
            // to and stays as it is.
            if (loader.getId() != 0) {
                sharedPrefMan.setFilterCriteria(0);
                sharedPrefMan.setFilterTag("");
                filterData();
            }
        }
        // The progress bar that filterData shows is hidden after every delivery, empty or not.
        topProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor hands back the old cursor without closing it, leaving the loader to close its
        // own cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With difficulty setting 1, the list position is passed as pageNumber; tapping the third
        // row passes 2. Any other value passes the row's _id, read from the cursor that getItem
        // moves to that position.
        if (sharedPrefMan.getDifficultSetting() == 1) {
            Intent intent = new Intent(getActivity(), PuzzleActivity.class);
            intent.putExtra("pageNumber", position);
            startActivity(intent);
        } else {
            Cursor cursor = (Cursor) puzzleList.getAdapter().getItem(position);
            Intent intent = new Intent(getActivity(), PuzzleTimerActivity.class);
            intent.putExtra("puzzleId", cursor.getInt(cursor.getColumnIndex("_id")));
            startActivity(intent);
        }
    }


    private void showTagListPopup() {
        // Tags come from a comma-separated preference. Splitting an empty string yields one empty
        // entry, and picking it clears the tag so loader 3 returns every row.
        final String[] tagsList = sharedPrefMan.getTagList().split(",");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Select Tag");
        builder.setItems(tagsList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list reloads only when a tag is picked here.
                sharedPrefMan.setFilterTag(tagsList[which]);
                filterData();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            // The popup is anchored to the filter action's view, found in the activity's layout.
            View menuItemView = getActivity().findViewById(R.id.action_filter);
            PopupMenu popup = new PopupMenu(getActivity(), menuItemView);
            // Each item id equals the criteria and loader id that openFilteredResults saves: All
            // 0, Liked 1, Unread 2, Filter by Tags 3.
            popup.getMenu().add(0, 0, 0, "All");
            popup.getMenu().add(0, 1, 1, "Liked");
            popup.getMenu().add(0, 2, 2, "Unread");
            popup.getMenu().add(0, 3, 3, "Filter by Tags");

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    openFilteredResults(item.getItemId());
                    return true;
                }
            });
            popup.show();
        }
        // Returns the superclass result for every item, including the filter action.
        return super.onOptionsItemSelected(item);
    }

    public void openFilteredResults(int filterCriteria) {
        // The criteria is saved before any reload because filterData and onLoadFinished read it
        // back from preferences. For 3, the reload waits until a tag is chosen.
        sharedPrefMan.setFilterCriteria(filterCriteria);
        if (filterCriteria == 3) {
            showTagListPopup();
        } else {
            filterData();
        }
    }

    public void filterData() {
        // Shown here and hidden again by onLoadFinished once the restarted loader delivers.
        topProgressBar.setVisibility(View.VISIBLE);
        // restartLoader queries again even when the id already has a loader, so a newly picked tag
        // is applied; the id is the saved filter criteria, 0 to 3.
        getActivity().getLoaderManager().restartLoader(sharedPrefMan.getFilterCriteria(), null, this);
    }

    /**
     * Posts the feedback as a form in doInBackground and handles the server's JSON reply on the
     * main thread in onPostExecute.
     */
    private class SubmitFeedback extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            URL url = null;
            try {
                // The endpoint is the base URL from preferences joined with the path constant from
                // CommonMethods.
                url = new URL(sharedPrefMan.getBaseUrl() + CommonMethods.SUBMIT_FEEDBACK);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            String result = "";
            Map<String, String> parameters = new HashMap<>();
            parameters.put("message", feedback);
            parameters.put("gcm_id", sharedPrefMan.getUserId());

            StringBuilder postData = new StringBuilder();
            // Joins the pairs as key=value with & between them, URL-encoding each value in UTF-8;
            // for example, "Too hard" becomes message=Too+hard. HashMap iteration order decides
            // which pair comes first.
            for (Map.Entry<String, String> param : parameters.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(param.getKey());
                postData.append('=');
                try {
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    postData.append(param.getValue());
                }
            }
            // The body is turned into bytes before connecting because fixed-length streaming mode
            // needs the exact size before writing.
            byte[] postDataBytes = postData.toString().getBytes();
            HttpURLConnection conn = null;

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setFixedLengthStreamingMode(postDataBytes.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(postDataBytes);
                os.close();

                // Any status other than 200 becomes an IOException that is caught below, so the
                // method then returns the empty string.
                final int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                } else {
                    throw new IOException("Request failed with error code " + responseCode);

                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released in finally on both success and failure.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // An empty or non-JSON reply throws JSONException, which is caught; the prompt is
                // hidden afterwards in every case.
                JSONObject postResult = new JSONObject(s);
                // Both branches show the server's error_type text, but only a reply with error
                // false marks the user as rated.
                if (postResult.getBoolean("error")) {
                    Toast.makeText(getActivity(), postResult.getString("error_type"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), postResult.getString("error_type"), Toast.LENGTH_SHORT).show();
                    sharedPrefMan.setIsRate(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            relRating.setVisibility(View.GONE);
            back_rate.setVisibility(View.GONE);
        }
    }
}
