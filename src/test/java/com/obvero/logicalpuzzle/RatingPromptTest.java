package com.obvero.logicalpuzzle;

import static android.os.Looper.getMainLooper;
import static com.obvero.logicalpuzzle.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PuzzleServer;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    private final SharedPrefMan p = new SharedPrefMan(RuntimeEnvironment.getApplication());

    private MainActivity launch(int visits) throws Exception {
        TestSupport.server();
        while (p.getTotalVisit() < visits) p.addToTotalVisit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static int panel(MainActivity main) {
        return main.findViewById(R.id.relRating).getVisibility();
    }

    private static EditText openFeedback(MainActivity main) {
        main.findViewById(R.id.btn_positive).performClick();
        // The dialog's custom view frame holds the feedback input as its first child.
        return (EditText) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private static void submit() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void everyTwentiethVisitAsksAndRatingOpensTheStore() throws Exception {
        // With 21 stored visits the panel stays hidden, and with 40 it shows.
        assertEquals(View.GONE, panel(launch(21)));
        MainActivity main = launch(40);
        assertEquals(View.VISIBLE, panel(main));
        // The first positive answer moves the panel on, and the second one rates.
        main.findViewById(R.id.btn_positive).performClick();
        main.findViewById(R.id.btn_positive).performClick();
        assertTrue(p.getIsRate());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent targets this package's page.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // Once rated, the panel stays hidden at 60 visits.
        assertEquals(View.GONE, panel(launch(60)));
    }

    @Test
    public void feedbackNeedsTextThenIsPostedAndTheReplyShown() throws Exception {
        PuzzleServer server = TestSupport.server();
        MainActivity main = launch(20);
        // After a negative answer, the positive button opens the feedback dialog.
        main.findViewById(R.id.btn_negative).performClick();
        EditText input = openFeedback(main);
        submit();
        // Empty feedback is refused on the field, and nothing is marked as rated.
        assertEquals("Please enter the feedback!", input.getError().toString());
        assertFalse(p.getIsRate());

        openFeedback(main).setText("More riddles please");
        submit();
        waitFor(p::getIsRate);
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.feedback().contains("More riddles please"));
    }
}
