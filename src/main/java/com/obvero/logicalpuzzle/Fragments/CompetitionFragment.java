/*
 * Shows the daily puzzle competition screen and picks one top panel from connectivity,
 * registration and the competition state kept in SharedPrefMan. fillData runs on each activity
 * creation and resume, and it chooses between a register prompt, a start button, a forfeited
 * notice, a downloaded result or an offline notice. Below that, a score list is filled by a
 * CursorLoader over ContentProviderPuzzles.ALL_GROUP_URI. When online and the list was not
 * refreshed today, DownloadTournamentResultBottom first posts to the server and inserts the
 * returned rows into that provider. Both AsyncTasks send a form-encoded POST and parse a JSON
 * reply whose boolean "error" chooses between a toast and a UI update.
 */
package com.obvero.logicalpuzzle.Fragments;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;
import com.obvero.logicalpuzzle.R;
import com.obvero.logicalpuzzle.RegisterActivity;
import com.obvero.logicalpuzzle.TournamentTimerActivity;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String ARG_SECTION_NUMBER = "section_number";
	SharedPrefMan sharedPrefMan;
    private RelativeLayout relInternet, relStartComp, relResult,
            relForfeited, noregister, relResultBottom;
	private LinearLayout scorelist_inflate;
	private TextView text_info_scorelist, text_info_scorelist_2;
	ProgressBar topProgressBar, bottomProgressBar;
	boolean isOtpVerify;
	/**
	 * Every initLoader call here uses this id, so they all share one loader on the activity's
	 * LoaderManager; a second initLoader reuses the existing loader rather than making a new one.
	 */
	private static final int ID_COMP = 10;
    public static int APP_REQUEST_CODE = 99;
	/**
	 * The section number goes into the arguments bundle, so it survives when the system re-creates
	 * the fragment.
	 */
	public static CompetitionFragment newInstance(int sectionNumber) {
		CompetitionFragment fragment = new CompetitionFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every panel reference is cached here, because fillData and the async tasks change only
		// visibility and never look up the layout again.
		View rootView = inflater.inflate(R.layout.fragment_competition,
				container, false);
		relInternet = (RelativeLayout) rootView
				.findViewById(R.id.no_internet_conn);
		relStartComp = (RelativeLayout) rootView
				.findViewById(R.id.start_competition);
		relResult = (RelativeLayout) rootView
				.findViewById(R.id.competition_result);
		relForfeited = (RelativeLayout) rootView.findViewById(R.id.forfeited);
		noregister = (RelativeLayout) rootView.findViewById(R.id.no_register);
		relResultBottom = (RelativeLayout) rootView
				.findViewById(R.id.past_competitions);
		topProgressBar = (ProgressBar) rootView
				.findViewById(R.id.topProgressBar);
		bottomProgressBar = (ProgressBar) rootView
				.findViewById(R.id.bottomProgressBar);
		scorelist_inflate = (LinearLayout) rootView
				.findViewById(R.id.scorelist_inflate);

		text_info_scorelist_2 = (TextView) rootView
				.findViewById(R.id.text_info_scorelist_2);
		text_info_scorelist = (TextView) rootView
				.findViewById(R.id.text_info_scorelist);

		// Both spinners start visible; fillData hides the top one unless a result download is
		// started, and the bottom one is hidden only by inflateListScores or a failed score-list
		// download.
		topProgressBar.setVisibility(View.VISIBLE);
		bottomProgressBar.setVisibility(View.VISIBLE);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// sharedPrefMan must exist before fillData runs, because fillData reads it on its first
		// line. Since onResume also calls fillData, a fresh start runs it twice.
		sharedPrefMan = new SharedPrefMan(getActivity());
		fillData();
		isOtpVerify = sharedPrefMan.getIsOtpVerify();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		fillData();
		super.onResume();
	}
	
	/**
	 * Offline always wins over the other checks. When online, an unregistered user gets the
	 * register panel; otherwise the stored competition date and status decide: today's date with
	 * status 1 downloads the result, today's date with any other nonzero status shows the
	 * forfeited panel, and anything else starts a new day.
	 */
	private void fillData() {
		if (CommonMethods.isInternetAvailable(getActivity())) {
			if (sharedPrefMan.getIsRegistered() == false) {
				Button bn_register_user = (Button) noregister
						.findViewById(R.id.btn_register);
				bn_register_user.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						registerUser();
					}
				});
				topProgressBar.setVisibility(View.GONE);
				relStartComp.setVisibility(View.GONE);
				relInternet.setVisibility(View.GONE);
				relForfeited.setVisibility(View.GONE);
				noregister.setVisibility(View.VISIBLE);
			} else if (CommonMethods.getCurrentDate().equals(
					sharedPrefMan.getCurrCompDate())
					&& sharedPrefMan.getCurrCompStatus() != 0) {
				// check status
				if (sharedPrefMan.getCurrCompStatus() == 1) {
					// if yes-> show result
					showTournamentResult();
				} else {
					relStartComp.setVisibility(View.GONE);
					relInternet.setVisibility(View.GONE);
					relForfeited.setVisibility(View.VISIBLE);
					topProgressBar.setVisibility(View.GONE);
					noregister.setVisibility(View.GONE);
				}
			} else {
				// Reached when the stored date is not today or the status is 0. For example, a
				// stored date of yesterday with status 1 is overwritten with today and status 0,
				// so the start button appears again.
				sharedPrefMan.setCurrCompDate(CommonMethods.getCurrentDate());
				sharedPrefMan.setCurrCompStatus(0);
				Button bn_comp = (Button) relStartComp
						.findViewById(R.id.bn_start_competition);
				bn_comp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// check internet again
						gotoCompetition();
					}
				});

				topProgressBar.setVisibility(View.GONE);
				relStartComp.setVisibility(View.VISIBLE);
				relInternet.setVisibility(View.GONE);
				relForfeited.setVisibility(View.GONE);
				noregister.setVisibility(View.GONE);
			}
			// Called on every online branch, including the unregistered one, so the score list is
			// still shown or downloaded for users who are not registered.
			showBottomRelLayout();
		} else {
			relStartComp.setVisibility(View.GONE);
			relForfeited.setVisibility(View.GONE);
			relInternet.setVisibility(View.VISIBLE);
			topProgressBar.setVisibility(View.GONE);
			noregister.setVisibility(View.GONE);
			Button bn_retry = (Button) relInternet
					.findViewById(R.id.btn_internet_settings);
			bn_retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				}
			});
			// Offline, the list comes only from rows already stored in the content provider.
			showBottomRelLayoutWONet();
		}
	}
	
	/**
	 * Downloads recent score rows, stores them through the content resolver, then starts the
	 * loader that draws them.
	 */
	private class DownloadTournamentResultBottom extends
			AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String response = "";
			URL url = null;
			try {
				url = new URL(sharedPrefMan.getBaseUrl()
						+ CommonMethods.DOWNLOAD_TOURNAMENT_RESULT_BOTTOM);
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
			}
			// HashMap does not keep insertion order, so the two fields may go out in either order;
			// the body works out to "key=value&key=value", with exactly one '&' between the two
			// pairs.
			Map<String, String> resultdata = new HashMap<String, String>();
			resultdata.put("user_id", sharedPrefMan.getUserId());
			resultdata.put("day_num", sharedPrefMan.getCurrCompDate());

			// post Map data
			StringBuilder content = new StringBuilder();
			Iterator<Map.Entry<String, String>> iterator = resultdata.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				content.append(entry.getKey()).append('=')
						.append(entry.getValue());
				if (iterator.hasNext()) {
					content.append('&');
				}
			}
			final byte[] b = content.toString().getBytes();

			// prepare a new httpurlconn inst
			HttpURLConnection urlConnection = null;
			int responseCode = -1;

			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				// The fixed length must equal the number of bytes written below, and it has to be
				// set before the connection is opened by getOutputStream.
				urlConnection.setFixedLengthStreamingMode(b.length);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type",

				"application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream out = urlConnection.getOutputStream();
				out.write(b);
				out.close();
				// read the response
				responseCode = urlConnection.getResponseCode();
				// A non-200 reply is turned into an IOException so that it leaves through the same
				// catch as network errors and the response stays empty.
				if (responseCode != 200) {
					throw new IOException("Request failed with error code "
							+ responseCode);
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				String inputLine;
				// readLine drops line breaks, so a multi-line JSON body is joined into one string;
				// JSON parsing does not need the newlines.
				while ((inputLine = in.readLine()) != null) {
					response = response + inputLine;
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			// This is empty on any failure. new JSONObject("") in onPostExecute then throws
			// JSONException, which is caught and hides the spinner.
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// A fragment that was left before the reply has no activity to use.
			if (getActivity() == null)
				return;
			try {
				JSONObject json = new JSONObject(result);
				boolean error = json.getBoolean("error");
				if (error) {
					bottomProgressBar.setVisibility(View.GONE);
					String error_type = json.getString("error_type");
					Toast.makeText(getActivity(), error_type,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONArray results = json.getJSONArray("results");
					// An empty array leaves lastScoreUpdated unchanged, so the next fillData on
					// the same day downloads again instead of using the loader straight away.
					if (results.length() != 0) {
						for (int i = 0; i < results.length(); i++) {
							JSONObject obj = results.getJSONObject(i);

							String name = obj.getString("name");
							int score = obj.getInt("score");
							int rank = obj.getInt("rank");
							String puzzle = obj.getString("puzzle");

							// insert data to content provider

							ContentValues values = new ContentValues();
							values.put("name", name);
							values.put("score", score);
							values.put("rank", rank);
							values.put("puzzle", puzzle);

							// Each row is inserted without clearing older ones; the loader's sort
							// order shows only the newest two by _id.
							getActivity().getContentResolver().insert(
									ContentProviderPuzzles.ALL_GROUP_URI,
									values);
						}
						sharedPrefMan.setLastScoreUpdated(CommonMethods
								.getCurrentDate());
					}

					// Started only on success; the loader's onLoadFinished then hides the bottom
					// spinner through inflateListScores.
					getActivity().getLoaderManager().initLoader(ID_COMP,
							null, CompetitionFragment.this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				bottomProgressBar.setVisibility(View.GONE);
			}
		}
	}

	private void registerUser() {
		Intent i = new Intent(getActivity(), RegisterActivity.class);
		startActivity(i);
	}
	
	/**
	 * Connectivity is checked again when the button is tapped, since fillData's check may be out
	 * of date. Retry calls this method again, so each failed retry opens a new dialog.
	 */
	private void gotoCompetition() {
		if (CommonMethods.isInternetAvailable(getActivity())) {
			startTournament();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("No Internet");
			builder.setMessage("Please Check Your Internet Connection.");
			builder.setCancelable(false);
			builder.setPositiveButton("Retry",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							gotoCompetition();
						}
					});
			builder.setNegativeButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.show();
		}
	}

	/**
	 * Opens the timed tournament screen; on returning, onResume runs fillData again and reads
	 * whatever status that screen stored.
	 */
	public void startTournament() {

		Intent tournamentIntent = new Intent(getActivity(),
				TournamentTimerActivity.class);
		startActivity(tournamentIntent);
	}

	public void showTournamentResult() {
		DownloadTournamentResult dtr = new DownloadTournamentResult();
		dtr.execute();
	}

	/**
	 * Once today's list is stored, later calls, such as those from each onResume, skip the network
	 * and reload from the provider.
	 */
	public void showBottomRelLayout() {
		if (sharedPrefMan.getLastScoreUpdated().equals(
				CommonMethods.getCurrentDate())) {
			// showing already updated score list
			getActivity().getLoaderManager().initLoader(ID_COMP, null, this);
		} else {
			// download last score list
			DownloadTournamentResultBottom dtrb = new DownloadTournamentResultBottom();
			dtrb.execute();
		}
	}

	public void showBottomRelLayoutWONet() {
		// showing stored score list
		getActivity().getLoaderManager().initLoader(ID_COMP, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// The LIMIT is appended to the sort order, so the query returns at most the two most
		// recently inserted rows, newest first.
		String sortOrder = "_id DESC LIMIT 2";
		return new CursorLoader(getActivity(),
				ContentProviderPuzzles.ALL_GROUP_URI, null, null, null,
				sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		inflateListScores(cursor);
	}

	/**
	 * With the cursor gone, the empty-list message is shown again.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		TextView text_info_scorelist_2 = (TextView) relResultBottom
				.findViewById(R.id.text_info_scorelist_2);
		text_info_scorelist_2.setVisibility(View.VISIBLE);
	}

	private void inflateListScores(Cursor cursor) {
		// With rows, the info header and list are shown; with none, only the empty-list message
		// remains. Both cases hide the bottom spinner and reveal the bottom panel.
		if (cursor.getCount() > 0) {

			// Old rows are removed first, because the loader can deliver data more than once, for
			// example after a resume, and rows would otherwise pile up.
			scorelist_inflate.removeAllViews();
			text_info_scorelist_2.setVisibility(View.GONE);
			scorelist_inflate.setVisibility(View.VISIBLE);
			text_info_scorelist.setVisibility(View.VISIBLE);

			if (cursor.moveToFirst()) {
				do {
					// inflate competions
					View vi = getActivity().getLayoutInflater().inflate(
							R.layout.list_scores, null);
					TextView txt_score, txt_name, txt_puzzle, txt_rank;
					txt_score = (TextView) vi.findViewById(R.id.score);
					txt_name = (TextView) vi.findViewById(R.id.name);
					txt_puzzle = (TextView) vi.findViewById(R.id.puzzle);
					txt_rank = (TextView) vi.findViewById(R.id.rank);
					// Numeric columns are read as ints and joined with an empty string, because
					// setText with an int would be taken as a string resource id.
					txt_score.setText(""
							+ cursor.getInt(cursor.getColumnIndex("score")));
					txt_name.setText(cursor.getString(cursor
							.getColumnIndex("name")));
					txt_puzzle.setText(cursor.getString(cursor
							.getColumnIndex("puzzle")));
					txt_rank.setText(""
							+ cursor.getInt(cursor.getColumnIndex("rank")));
					scorelist_inflate.addView(vi);
				} while (cursor.moveToNext());
			}
		} else {
			text_info_scorelist_2.setVisibility(View.VISIBLE);
			text_info_scorelist.setVisibility(View.GONE);
			scorelist_inflate.setVisibility(View.GONE);
		}
		bottomProgressBar.setVisibility(View.GONE);
		relResultBottom.setVisibility(View.VISIBLE);
	}

	/**
	 * Downloads today's result for this user and fills the result panel; it is started only when
	 * the stored status for today is 1.
	 */
	private class DownloadTournamentResult extends
			AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String response = "";
			URL url = null;
			try {
				url = new URL(sharedPrefMan.getBaseUrl()
						+ CommonMethods.DOWNLOAD_TOURNAMENT_RESULT);
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
			}
			Map<String, String> resultdata = new HashMap<String, String>();
			// The same two form fields as the score-list request are sent, which the request
			// builds into the same kind of body; only the endpoint differs.
			resultdata.put("day_num", sharedPrefMan.getCurrCompDate());
			resultdata.put("user_id", sharedPrefMan.getUserId());

			// post Map data
			StringBuilder content = new StringBuilder();
			Iterator<Map.Entry<String, String>> iterator = resultdata.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				content.append(entry.getKey()).append('=')
						.append(entry.getValue());
				if (iterator.hasNext()) {
					content.append('&');
				}
			}
			final byte[] b = content.toString().getBytes();

			// prepare a new httpurlconn inst
			HttpURLConnection urlConnection = null;
			int responseCode = -1;

			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				urlConnection.setFixedLengthStreamingMode(b.length);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type",

				"application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream out = urlConnection.getOutputStream();
				out.write(b);
				out.close();
				// read the response
				responseCode = urlConnection.getResponseCode();
				if (responseCode != 200) {
					throw new IOException("Request failed with error code "
							+ responseCode);
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response = response + inputLine;
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			// On any failure this is empty, so new JSONObject fails in onPostExecute, and only the
			// top spinner is hidden, leaving no top panel visible.
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// A fragment that was left before the reply has no activity to use.
			if (getActivity() == null)
				return;
			try {
				JSONObject json = new JSONObject(result);
				boolean error = json.getBoolean("error");
				if (error) {
					topProgressBar.setVisibility(View.GONE);
					String error_type = json.getString("error_type");
					Toast.makeText(getActivity(), error_type,
							Toast.LENGTH_SHORT).show();
				} else {
					// set title puzzle
					TextView puzzle_name = (TextView) relResult
							.findViewById(R.id.puzzle_name);
					TextView score_world = (TextView) relResult
							.findViewById(R.id.score_world);
					TextView rank_world = (TextView) relResult
							.findViewById(R.id.rank_world);
					TextView total_world = (TextView) relResult
							.findViewById(R.id.total_world);
					TextView total_world_score = (TextView) relResult
							.findViewById(R.id.total_world_score);

					// Each field is read with getString, so numbers in the reply are shown as
					// sent; a missing key throws and ends in the catch below with nothing filled.
					puzzle_name.setText(json.getString("name"));
					score_world.setText(json.getString("score"));
					rank_world.setText(json.getString("rank"));
					total_world.setText("Out of "
							+ json.getString("total_world"));
					total_world_score.setText("Average: "
							+ json.getString("score_world"));
					// The result panel is shown and every other top panel is hidden in one place,
					// since fillData left them as they were for status 1.
					topProgressBar.setVisibility(View.GONE);
					relResult.setVisibility(View.VISIBLE);
					relStartComp.setVisibility(View.GONE);
					relInternet.setVisibility(View.GONE);
					relForfeited.setVisibility(View.GONE);
					noregister.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				topProgressBar.setVisibility(View.GONE);
			}
		}
	}
}
