package com.obvero.logicalpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static int imageOf(SettingsActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openedFromMainMenuEachTapSavesAndRedraws() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SharedPrefMan prefs = new SharedPrefMan(activity);
        assertEquals(R.drawable.check_circle_marked, imageOf(activity, R.id.img_difficulty_info_3));

        activity.findViewById(R.id.img_difficulty_info_1).performClick();
        assertEquals(1, prefs.getDifficultSetting());
        assertEquals(R.drawable.check_circle_marked, imageOf(activity, R.id.img_difficulty_info_1));
        assertEquals(R.drawable.check_circle, imageOf(activity, R.id.img_difficulty_info_3));
        assertEquals("Start timer by clicking on timer button!",
                ((TextView) activity.findViewById(R.id.difficulty_text)).getText().toString());

        activity.findViewById(R.id.img_layout_info_1).performClick();
        assertEquals(true, prefs.getIsJustify());
        assertEquals(R.drawable.check_circle_marked, imageOf(activity, R.id.img_layout_info_1));

        activity.findViewById(R.id.img_notification_info_2).performClick();
        assertFalse(prefs.getIsNormalNotifications());
        assertEquals(R.drawable.check_circle_marked, imageOf(activity, R.id.img_notification_info_2));
        assertEquals(R.drawable.check_circle, imageOf(activity, R.id.img_notification_info_1));
    }
}
