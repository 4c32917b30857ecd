/*
 * Lets the user pick a difficulty level from 1 to 4, a justified or left-aligned puzzle layout,
 * and a normal or important-only notification mode, each stored in SharedPrefMan. Every choice is
 * an icon that acts as a radio button. onClick writes the chosen value, then refreshSettings
 * rereads all three settings, marks the chosen icon in each group and rewrites each group's
 * description. Because refreshSettings reads from preferences rather than from the click, the
 * screen shows what was stored. The same method also draws the starting state in onCreate.
 */
package com.obvero.logicalpuzzle;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private AlertDialog alertDialog;

    /**
     * Each choice has a label and an icon, and only the icons are given click listeners here.
     */
    private TextView text_difficulty_info_1;
    private ImageView img_difficulty_info_1;

    private TextView text_difficulty_info_2;
    private ImageView img_difficulty_info_2;

    private TextView text_difficulty_info_3;
    private ImageView img_difficulty_info_3;

    private TextView text_difficulty_info_4;
    private ImageView img_difficulty_info_4;

    private TextView text_layout_info_1;
    private ImageView img_layout_info_1;

    private TextView text_layout_info_2;
    private ImageView img_layout_info_2;

    private TextView text_notification_info_1;
    private ImageView img_notification_info_1;

    private TextView text_notification_info_2;
    private ImageView img_notification_info_2;

    /**
     * Description lines under each group, rewritten by refreshSettings to explain the current
     * choice.
     */
    private TextView text_difficulty;
    private TextView text_layout;
    private TextView text_notification;

    private SharedPrefMan sharedPrefMan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (Build.VERSION.SDK_INT<26){

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // setStatusBarColor exists from Lollipop on, so the color is only applied there.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));

        }

        sharedPrefMan=new SharedPrefMan(this);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the up arrow. Its clicks arrive as android.R.id.home in onOptionsItemSelected,
        // which closes this screen.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");

        text_difficulty_info_1=(TextView)findViewById(R.id.text_difficulty_info_1);
        img_difficulty_info_1=(ImageView)findViewById(R.id.img_difficulty_info_1);

        text_difficulty_info_2=(TextView)findViewById(R.id.text_difficulty_info_2);
        img_difficulty_info_2=(ImageView)findViewById(R.id.img_difficulty_info_2);

        text_difficulty_info_3=(TextView)findViewById(R.id.text_difficulty_info_3);
        img_difficulty_info_3=(ImageView)findViewById(R.id.img_difficulty_info_3);

        text_difficulty_info_4=(TextView)findViewById(R.id.text_difficulty_info_4);
        img_difficulty_info_4=(ImageView)findViewById(R.id.img_difficulty_info_4);

        text_layout_info_1=(TextView)findViewById(R.id.text_layout_info_1);
        img_layout_info_1=(ImageView)findViewById(R.id.img_layout_info_1);

        text_layout_info_2=(TextView)findViewById(R.id.text_layout_info_2);
        img_layout_info_2=(ImageView)findViewById(R.id.img_layout_info_2);

        text_notification_info_1=(TextView)findViewById(R.id.text_notification_info_1);
        img_notification_info_1=(ImageView)findViewById(R.id.img_notification_info_1);

        text_notification_info_2=(TextView)findViewById(R.id.text_notification_info_2);
        img_notification_info_2=(ImageView)findViewById(R.id.img_notification_info_2);

        img_difficulty_info_1.setOnClickListener(this);
        img_difficulty_info_2.setOnClickListener(this);
        img_difficulty_info_3.setOnClickListener(this);
        img_difficulty_info_4.setOnClickListener(this);

        img_layout_info_1.setOnClickListener(this);
        img_layout_info_2.setOnClickListener(this);

        img_notification_info_1.setOnClickListener(this);
        img_notification_info_2.setOnClickListener(this);

        text_difficulty=(TextView)findViewById(R.id.difficulty_text);
        text_layout=(TextView)findViewById(R.id.layout_text);
        text_notification=(TextView)findViewById(R.id.notification_text);

        // Draws the stored choices once views and listeners are in place. It must run after every
        // findViewById above, since it touches all the icons and descriptions.
        refreshSettings();
    }

    /**
     * Each branch marks one icon and resets the others in its group, so the group ends with a
     * single marked icon whatever was shown before. A stored difficulty outside 1 to 4 matches no
     * branch, which leaves those icons and that text as they were, for example as the layout first
     * drew them.
     */
    private void refreshSettings(){
        if(sharedPrefMan.getDifficultSetting()==1){
            img_difficulty_info_1.setImageResource(R.drawable.check_circle_marked);
            img_difficulty_info_2.setImageResource(R.drawable.check_circle);
            img_difficulty_info_3.setImageResource(R.drawable.check_circle);
            img_difficulty_info_4.setImageResource(R.drawable.check_circle);

            text_difficulty.setText("Start timer by clicking on timer button!");

        }else if (sharedPrefMan.getDifficultSetting()==2){
            img_difficulty_info_2.setImageResource(R.drawable.check_circle_marked);
            img_difficulty_info_1.setImageResource(R.drawable.check_circle);
            img_difficulty_info_3.setImageResource(R.drawable.check_circle);
            img_difficulty_info_4.setImageResource(R.drawable.check_circle);

            text_difficulty.setText("Timer will get automatically started and solution will be displayed if button is pressed");

        }else if (sharedPrefMan.getDifficultSetting()==3){
            img_difficulty_info_3.setImageResource(R.drawable.check_circle_marked);
            img_difficulty_info_1.setImageResource(R.drawable.check_circle);
            img_difficulty_info_2.setImageResource(R.drawable.check_circle);
            img_difficulty_info_4.setImageResource(R.drawable.check_circle);

            text_difficulty.setText("Timer will get automatically started and warning will be displayed if you click on solution button");

        }else if (sharedPrefMan.getDifficultSetting()==4){
            img_difficulty_info_4.setImageResource(R.drawable.check_circle_marked);
            img_difficulty_info_1.setImageResource(R.drawable.check_circle);
            img_difficulty_info_3.setImageResource(R.drawable.check_circle);
            img_difficulty_info_2.setImageResource(R.drawable.check_circle);

            text_difficulty.setText("Timer will get automatically started and you can check the solution once timer is completed");

        }

        // Layout and notification settings are booleans, so each has two states and one of its two
        // icons is always marked.
        if(sharedPrefMan.getIsJustify()){
            img_layout_info_1.setImageResource(R.drawable.check_circle_marked);
            img_layout_info_2.setImageResource(R.drawable.check_circle);

            text_layout.setText("A beautiful justify layout for puzzles but often slow to load!");

        }else {
            img_layout_info_2.setImageResource(R.drawable.check_circle_marked);
            img_layout_info_1.setImageResource(R.drawable.check_circle);

            text_layout.setText("Left justified layout, no so beautiful but fast :)");

        }

        if(sharedPrefMan.getIsNormalNotifications()){
            img_notification_info_1.setImageResource(R.drawable.check_circle_marked);
            img_notification_info_2.setImageResource(R.drawable.check_circle);

            text_notification.setText("Don't worry we won't bother you, just let you know about daily puzzle updates!");

        }else {
            img_notification_info_2.setImageResource(R.drawable.check_circle_marked);
            img_notification_info_1.setImageResource(R.drawable.check_circle);

            text_notification.setText("Got it! We'll only show you important updates in notification.");
        }
    }

    /**
     * All eight icons share this listener and are told apart by view id. Each case saves first and
     * then redraws, so refreshSettings reads the new value. Tapping an already chosen icon saves
     * the same value again and the redraw looks the same.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_difficulty_info_1:
                sharedPrefMan.setDifficultSetting(1);
                refreshSettings();
                break;
            case R.id.img_difficulty_info_2:
                sharedPrefMan.setDifficultSetting(2);
                refreshSettings();
                break;
            case R.id.img_difficulty_info_3:
                sharedPrefMan.setDifficultSetting(3);
                refreshSettings();
                break;
            case R.id.img_difficulty_info_4:
                sharedPrefMan.setDifficultSetting(4);
                refreshSettings();
                break;
            case R.id.img_layout_info_1:
                sharedPrefMan.setIsJustify(true);
                refreshSettings();
                break;
            case R.id.img_layout_info_2:
                sharedPrefMan.setIsJustify(false);
                refreshSettings();
                break;
            case R.id.img_notification_info_1:
                sharedPrefMan.setIsNormalNotifications(true);
                refreshSettings();
                break;
            case R.id.img_notification_info_2:
                sharedPrefMan.setIsNormalNotifications(false);
                refreshSettings();
                break;
        }
    }

    /**
     * Returns true without adding items, so the options menu holds no entries of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow reports android.R.id.home. Any other item is consumed with true
        // but has no effect.
        if(item.getItemId()==android.R.id.home)
        {
            this.finish();
        }
        return true;
    }
}
