/*
 * End-to-end Robolectric tests of the daily competition against the PuzzleServer returned by
 * TestSupport.server. Helpers seed SharedPrefMan, launch MainActivity with its queue of started
 * activities cleared, and post form bodies straight to the server to learn the expected puzzle and
 * results. The tests cover a right answer after wrong ones, a zero score when time runs out,
 * replies that arrive after the tab is destroyed, and the tab's forfeited, unregistered and
 * offline panels together with stored past scores.
 */
package com.obvero.logicalpuzzle;

import static android.os.Looper.getMainLooper;
import static com.obvero.logicalpuzzle.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.PuzzleServer;

@RunWith(RobolectricTestRunner.class)
public class CompetitionTest {

    /**
     * Computed once, when the class loads, as the same day string the app sends as day_num.
     */
    private static final String TODAY = CommonMethods.getCurrentDate();

    private static SharedPrefMan prefs(String userId, boolean registered) {
        SharedPrefMan p = new SharedPrefMan(RuntimeEnvironment.getApplication());
        p.setUserId(userId);
        p.setIsRegistered(registered);
        // Set false on every seed, which makes MainActivity.onCreate start RegisterActivity.
        p.setIsIntroDone(false);
        return p;
    }

    private static MainActivity launch() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the screen onCreate started, so later checks see only what the tab itself starts.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static JSONObject post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.server().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes());
        // The \A delimiter reads the whole stream as one token, so the reply is parsed in full.
        return new JSONObject(new Scanner(c.getInputStream()).useDelimiter("\\A").next());
    }

    private static JSONObject todaysPuzzle(String userId) throws Exception {
        return post("download_data_tournament/", "user_id=" + userId + "&day_num=" + TODAY);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String score(LinearLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.score)).getText().toString();
    }

    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static TournamentTimerActivity startPuzzle(Intent intent) throws Exception {
        TournamentTimerActivity t = Robolectric.buildActivity(TournamentTimerActivity.class, intent).setup().get();
        waitFor(() -> text(t, R.id.puzzle_name).length() > 0);
        // Status 2 must already be stored once the puzzle name is showing.
        assertEquals(2, new SharedPrefMan(t).getCurrCompStatus());
        return t;
    }

    @Test
    public void rightAnswerScoresTheSecondsLeftAndTheTabShowsTheResult() throws Exception {
        PuzzleServer server = TestSupport.server();
        SharedPrefMan p = prefs("e2e", true);
        MainActivity main = launch();
        assertEquals(View.VISIBLE, vis(main, R.id.start_competition));
        main.findViewById(R.id.bn_start_competition).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TournamentTimerActivity.class.getName(), intent.getComponent().getClassName());
        TournamentTimerActivity t = startPuzzle(intent);
        JSONObject puzzle = todaysPuzzle("e2e");
        TextView answer = t.findViewById(R.id.edit_answer);
        // One more than the right answer is guaranteed to be wrong.
        answer.setText(String.valueOf(puzzle.getInt("answer") + 1));
        t.findViewById(R.id.answer_check_btn).performClick();
        assertEquals("Incorrect answer. Please try again!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        answer.setText("."); // not a number: wrong, not a crash
        t.findViewById(R.id.answer_check_btn).performClick();
        assertEquals("Incorrect answer. Please try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(t.isFinishing());

        // Five seconds of ticks, so the shown time is below the full time and can serve as the
        // expected score.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        String[] shown = text(t, R.id.time).split(":");
        // Converts mm:ss back to seconds: 02:55 gives 175. No looper time passes before the click,
        // so this is the score the right answer submits.
        int left = Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]);
        assertTrue(left < puzzle.getInt("time_needed") * 60);
        answer.setText(puzzle.getString("answer"));
        t.findViewById(R.id.answer_check_btn).performClick();
        // The score reply comes back through a background task. Finishing happens only after the
        // server accepts the score and status 1 is stored.
        waitFor(t::isFinishing);
        assertEquals(Integer.valueOf(left), server.score(TODAY, "e2e"));
        assertEquals(1, p.getCurrCompStatus());

        MainActivity again = launch();
        // A second launch with status 1 shows the result panel once today's result has been
        // downloaded.
        waitFor(() -> vis(again, R.id.competition_result) == View.VISIBLE);
        // The expected rank and total come straight from the server for the same user and day.
        JSONObject result = post("download_data_current/", "user_id=e2e&day_num=" + TODAY);
        assertEquals(puzzle.getString("name"), text(again, R.id.puzzle_name));
        assertEquals(result.getString("rank"), text(again, R.id.rank_world));
        assertEquals("Out of " + result.getString("total_world"), text(again, R.id.total_world));
    }

    @Test
    public void repliesArrivingAfterTheTabIsGoneAreDropped() throws Exception {
        TestSupport.server();
        SharedPrefMan p = prefs("gone", true);
        p.setCurrCompDate(TODAY);
        p.setCurrCompStatus(1); // asks for today's result, which the server lacks: an error reply
        CountDownLatch gate = new CountDownLatch(1); // holds the downloads until the tab is gone
        // AsyncTask's serial executor runs one task at a time, so this blocking task holds back
        // the tab's downloads queued behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { gate.await(); } catch (InterruptedException e) { }
        });
        // The tab is built and torn down while its downloads are still queued.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        gate.countDown();
        TestSupport.waitForTasks();
        shadowOf(getMainLooper()).idle();
        // Once the released downloads finish and their results are delivered, the destroyed tab
        // must show no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeUpScoresZero() throws Exception {
        PuzzleServer server = TestSupport.server();
        SharedPrefMan p = prefs("late", true);
        p.setCurrCompDate(TODAY);
        TournamentTimerActivity t = startPuzzle(null);
        // Idles one second past the puzzle's full time so that onFinish runs and submits 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(todaysPuzzle("late").getInt("time_needed")).plusSeconds(1));
        waitFor(t::isFinishing);
        assertEquals(Integer.valueOf(0), server.score(TODAY, "late"));
        assertEquals(1, p.getCurrCompStatus());
    }

    @Test
    public void tabShowsForfeitedWithTheTwoNewestPastScoresThenUnregisteredAndOfflinePanels() throws Exception {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        // Posts 30, 20 and 10 for three, two and one days ago, straight to the server.
        for (int d = 3; d >= 1; d--) {
            post("submit_data_tournament/", "user_id=past&score=" + d * 10 + "&day_num=" + LocalDate.now().minusDays(d).format(f));
        }
        SharedPrefMan p = prefs("past", true);
        p.setCurrCompDate(TODAY);
        // Status 2 marks today as forfeited, so the forfeited panel shows instead of the start
        // panel.
        p.setCurrCompStatus(2);
        MainActivity main = launch();
        assertEquals(View.VISIBLE, vis(main, R.id.forfeited));
        assertEquals(View.GONE, vis(main, R.id.start_competition));
        LinearLayout list = main.findViewById(R.id.scorelist_inflate);
        TestSupport.waitForTasks();
        // Two rows, 10 then 20, are the scores from one and two days ago, newest first.
        waitFor(() -> list.getChildCount() == 2 && "10".equals(score(list, 0)) && "20".equals(score(list, 1)));
        Set<Integer> stored = new HashSet<>();
        try (Cursor c = main.getContentResolver().query(ContentProviderPuzzles.ALL_GROUP_URI, null, null, null, null)) {
            while (c.moveToNext()) stored.add(c.getInt(c.getColumnIndex("score")));
        }
        // All three past scores reach the content provider, even though the list shows only two.
        assertEquals(new HashSet<>(Arrays.asList(10, 20, 30)), stored);

        p.setIsRegistered(false);
        p.setUserId(""); // a new device, which has not fetched today's past scores yet
        p.setLastScoreUpdated("");
        MainActivity unregistered = launch();
        TestSupport.waitForTasks();
        shadowOf(getMainLooper()).idle();
        // With no user id and no registration, the tab must raise no error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, vis(unregistered, R.id.no_register));
        unregistered.findViewById(R.id.btn_register).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(unregistered).getNextStartedActivity().getComponent().getClassName());

        TestSupport.goOffline();
        MainActivity offline = launch();
        // Offline, the no-connection panel shows, and the two rows still come from the scores
        // already stored.
        assertEquals(View.VISIBLE, vis(offline, R.id.no_internet_conn));
        LinearLayout shown = offline.findViewById(R.id.scorelist_inflate);
        waitFor(() -> shown.getChildCount() == 2);
    }
}
