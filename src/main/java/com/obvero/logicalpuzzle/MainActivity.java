/*
 * Hosts a toolbar and a two-page ViewPager whose adapter builds a PuzzleFragment for page 0 and a
 * CompetitionFragment for page 1. On create it stores the installed versionCode through
 * SharedPrefMan, then starts PuzzlerIntro or RegisterActivity depending on the stored intro flag.
 * While resumed it listens on the local broadcast manager for ALERT_ACTION and shows each alert as
 * a dialog. The options menu opens settings or registration, or starts UpdateService.
 */
package com.obvero.logicalpuzzle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.obvero.logicalpuzzle.Fragments.CompetitionFragment;
import com.obvero.logicalpuzzle.Fragments.PuzzleFragment;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.CustomViews.PuzzlerIntro;
import com.obvero.logicalpuzzle.Methods.Service.UpdateService;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

/**
 * Launcher screen: two tabs, the puzzle list and the daily competition. Each launch opens the intro
 * until it has been seen once, and the registration screen after that.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate and read there for the version and the intro flag.
     */
    private SharedPrefMan sharedPrefMan;

    // Shows the title and message of a push message that GCMIntentService broadcasts.
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Built on the activity rather than the receiver's context, since a dialog needs an
            // activity window. The receiver is registered only between onResume and onPause, so
            // this runs while the screen is in front.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(intent.getStringExtra("title"));
            builder.setMessage(intent.getStringExtra("message"));
            // A null listener means OK just dismisses the dialog.
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPrefMan = new SharedPrefMan(this);
        // The versionCode is written on every create, so after an update the stored value matches
        // the installed build. If the lookup throws, the stored version is left unchanged.
        try {
            sharedPrefMan.setCurrentVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        // One of the two screens opens over the tabs on every create, including when the activity
        // is recreated.
        if (sharedPrefMan.getIsIntroDone()) {
            startActivity(new Intent(this, PuzzlerIntro.class));
        } else {
            startActivity(new Intent(this, RegisterActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while the screen is paused reach no receiver here and are not replayed
        // later.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver,
                new IntentFilter(CommonMethods.ALERT_ACTION));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled, and any other id falls through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_register:
                startActivity(new Intent(this, RegisterActivity.class));
                return true;
            case R.id.action_update:
                // The service is started without waiting for it, and nothing reports its outcome
                // back to this screen.
                startService(new Intent(this, UpdateService.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it holds no reference to the activity. FragmentPagerAdapter keeps each fragment
     * it creates in the manager and calls getItem only when a page has no fragment yet.
     */
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gets the competition page; with getCount at 2, that can
            // only be position 1.
            if (position == 0) {
                return PuzzleFragment.newInstance(1);
            }
            return CompetitionFragment.newInstance(2);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Puzzles" : "Competition";
        }
    }
}
