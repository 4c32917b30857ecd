/*
 * Shows a three-slide introduction on the AppIntro2 base. When the user skips or finishes it, the
 * screen moves on to RegisterActivity. Skip and Done both call one routine, which writes the intro
 * flag, starts registration and closes this screen with a fade.
 */
package com.obvero.logicalpuzzle.Methods.CustomViews;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;
import com.obvero.logicalpuzzle.R;
import com.obvero.logicalpuzzle.RegisterActivity;

public class PuzzlerIntro extends AppIntro2 {
    @Override
    public void init(Bundle savedInstanceState) {

        // The portrait lock is applied only below Android 8.0 (API 26). On newer versions the
        // orientation is left unchanged here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        addSlide(AppIntroFragment.newInstance("Welcome to Puzzlement", "Your daily dose of Puzzles, brain teasers & riddles.", R.drawable.notification, Color.parseColor("#E14948")));
        addSlide(AppIntroFragment.newInstance("Daily Puzzles and Competitions", "Puzzlement is now more engaging, \nRank among world's best puzzlers and practice daily with new puzzles!", R.drawable.cup_uploads, Color.parseColor("#E14948")));
        addSlide(AppIntroFragment.newInstance("Better UI", "Enjoy new rich Layout with enhanced Timer, Use Puzzlement according to your mood through settings Page!", R.drawable.timer_settings, Color.parseColor("#E14948")));

        setVibrate(false);
    }

    private void loadMainActivity() {
        SharedPrefMan sharedPrefMan = new SharedPrefMan(this);
        // Writes false through setIsIntroDone before leaving. Both Skip and Done reach this line.
        sharedPrefMan.setIsIntroDone(false);
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        finish();
        // Called after finish so that the fade pair replaces the default animation for this
        // start-and-close transition.
        overridePendingTransition(R.anim.anim_fadein, R.anim.anim_fadeout);
    }

    @Override
    public void onSkipPressed() {
        loadMainActivity();
    }

    @Override
    public void onDonePressed() {
        loadMainActivity();
    }

    @Override
    public void onSlideChanged() {

    }

    @Override
    public void onNextPressed() {
    }
}
