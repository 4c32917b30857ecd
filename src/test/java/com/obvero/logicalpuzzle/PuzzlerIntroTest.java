/*
 * Checks the three-page intro. Leaving through the skip button on the first page, or the done
 * button after moving to the last page, opens registration and finishes the intro in both cases.
 * Both exits also leave the intro flag false, the state MainActivityTest uses to send the next
 * launch to registration.
 */
package com.obvero.logicalpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.obvero.logicalpuzzle.Methods.CustomViews.PuzzlerIntro;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzlerIntroTest {

    private void assertOpensRegistrationAndEnds(PuzzlerIntro intro, int button) {
        intro.findViewById(button).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // False after finishing, which is the same value MainActivityTest writes to stand for a
        // finished intro.
        assertFalse(new SharedPrefMan(intro).getIsIntroDone());
    }

    @Test
    public void threeSlidesAndSkipOrDoneOpenRegistrationOnce() {
        PuzzlerIntro intro = Robolectric.buildActivity(PuzzlerIntro.class).setup().get();
        assertEquals(3, ((ViewPager) intro.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertOpensRegistrationAndEnds(intro, R.id.skip);

        PuzzlerIntro again = Robolectric.buildActivity(PuzzlerIntro.class).setup().get();
        ((ViewPager) again.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Lets the page change settle before the done button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensRegistrationAndEnds(again, R.id.done);
    }
}
