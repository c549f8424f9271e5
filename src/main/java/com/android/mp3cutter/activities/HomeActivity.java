/*
 * Hosts the main screen, a navigation drawer whose items either swap fragments in R.id.frame or
 * launch other activities and chooser intents, with the UI language read from saved preferences.
 * onCreate initialises AppPreferences, applies the language before inflating the layout, and
 * registers FinishReceiver for "finish_progress" broadcasts; onDestroy unregisters it. The active
 * flag is set in onStart and onResume and cleared in onPause, onStop and onDestroy, and it decides
 * whether a finished result opens DoneActivity. onResume restarts the activity when the saved
 * language no longer matches the one applied at creation.
 */
package com.android.mp3cutter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.mp3cutter.AppPreferences;
import com.android.mp3cutter.ExecuteService;
import com.android.mp3cutter.R;
import com.android.mp3cutter.fragment.AboutFragment;
import com.android.mp3cutter.fragment.HomeFragment;
import com.android.mp3cutter.fragment.PolicyFragment;

import java.io.File;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Holds the fragment last placed by onCreate or the drawer; it is reset to null for items that
     * open another screen instead.
     */
    Fragment currentFragment = null;
    FragmentManager fragmentManager;
    /**
     * Stays true for 2000 ms after a first back press; a second press within that window closes
     * the activity.
     */
    boolean backPressed = false;
    protected NavigationView navigationView;
    /**
     * FinishReceiver reads this, so a result opens DoneActivity only while this screen is in the
     * foreground.
     */
    public boolean active = true;
    /**
     * Holds the language applied at creation, which onResume compares with the saved preference.
     */
    private String language;
    FinishReceiver finishReceiver;
    /**
     * Reads "language_pre" with "en" as the default and writes that locale into the base context's
     * resources, so strings and layouts loaded afterwards use it; this is why onCreate calls it
     * before setContentView. It uses setLocale on Android 7.0 and later and the locale field below
     * that.
     */
    private void applyLanguage() {
        language = AppPreferences.INSTANCE.getString("language_pre", "en");
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }





    /**
     * Overridable, so a subclass can supply another home fragment for both onCreate and the
     * nav_home item.
     */
    protected Fragment createHomeFragment() {
        return HomeFragment.newInstance();
    }
    protected void openAppStore() {

    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {



        int id = item.getItemId();
        currentFragment = null;

        // Checks the tapped item first; branches for items that do not replace the fragment
        // uncheck it again.
        navigationView.getMenu().findItem(item.getItemId()).setChecked(true);

        // Fragment items return true so the drawer keeps them highlighted; items that start
        // another activity or chooser, and unknown ids, return false.
        boolean resetNavigation = true;
        if (id == R.id.nav_home) {
            currentFragment = createHomeFragment();

            fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
            getSupportActionBar().setTitle("");
            resetNavigation = true;



        } else if (id == R.id.nav_setting) {
            item.setChecked(false);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);
            // Re-checks the first item so home stays highlighted while settings is open.
            navigationView.getMenu().getItem(0).setChecked(true);
            resetNavigation = false;
        } else if (id == R.id.nav_feedback) {
            item.setChecked(false);
            resetNavigation = false;
            Intent email = new Intent(Intent.ACTION_SEND);
            /* Fill it with Data */
            email.setType("text/email");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_feedback));
            email.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.dear) + " ...,");

            /* Send it off to the Activity-Chooser */
            startActivity(Intent.createChooser(email, getResources().getString(R.string.send_feedback)));
        }  else if(id == R.id.nav_rating) {
            item.setChecked(false);
            resetNavigation = false;
            String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                // Tries the store app's market: scheme first; if nothing handles it,
                // ActivityNotFoundException leads to the store's web page instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else if (id == R.id.nav_share) {
            item.setChecked(false);
            resetNavigation = false;
            try {
                // Shares the package name with a short description; any failure is only logged.
                String shareBody = getPackageName();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "\n" + "Mp3 Cutter : Trim, Merge, Convert Audio and make ringtone" + "\n\n" + shareBody);
                startActivity(Intent.createChooser(sharingIntent, "choose one"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if(id == R.id.nav_about) {
            // The empty font tag leaves the toolbar title blank on the about screen.
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#ff4f94'></font>"));
            currentFragment = AboutFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
            resetNavigation = true;
        } else if(id == R.id.nav_policy) {
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#ff4f94'>" +  getResources().getString(R.string.action_policy) + "</font>"));
            currentFragment = PolicyFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
            resetNavigation = true;
        } else if(id == R.id.nav_app_store) {
            item.setChecked(false);
            resetNavigation = false;
            openAppStore();
        } else {
            resetNavigation = false;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Every branch, including unknown ids, closes the drawer before returning.
        drawer.closeDrawer(GravityCompat.START);
        return resetNavigation;
    }

    /**
     * Does nothing if external storage is not mounted. Otherwise it creates the root folder with
     * mkdirs, then the Music, Alarm, Notification and Ringtone subfolders with mkdir, which works
     * because the root now exists. Folders that already exist are left as they are.
     */
    private void createAppFolders() {
        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.d("MyApp", "No SDCARD");
            return;
        } else {
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter");
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }


        String folder_main = Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter/Music";
        String folder_alarm = Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter/Alarm";
        String folder_notification = Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter/Notification";
        String folder_ringtone = Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter/Ringtone";

        String[] folders = {folder_main, folder_alarm, folder_notification, folder_ringtone};

        for(int i = 0; i < folders.length; i++ ) {
            File f = new File(folders[i]);
            if (!f.exists())
                f.mkdir();
        }
    }
    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast and arms the flag, and a second press at 1.5 s
        // exits; if the second press comes at 2.5 s, the flag has already been cleared and the
        // sequence starts over.
        if(backPressed) {
            super.onBackPressed();
        } else {
            backPressed = true;

            Toast.makeText(this, (getResources().getString(R.string.double_back_toast)), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be initialised before applyLanguage reads the saved language.
        AppPreferences.INSTANCE.init(this);
        applyLanguage();
        setContentView(R.layout.activity_home);
        finishReceiver = new FinishReceiver();
        IntentFilter intentFilter = new IntentFilter("finish_progress");

        // Passing ExecuteService.PROGRESS_PERMISSION means only senders holding that permission
        // can deliver "finish_progress" here.
        registerReceiver(finishReceiver, intentFilter, ExecuteService.PROGRESS_PERMISSION, null);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState draws the toggle's current state; the custom menu icon below then replaces the
        // indicator.
        toggle.syncState();
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        fragmentManager = getSupportFragmentManager();
        // Marks the first menu item to match the home fragment placed next.
        navigationView.getMenu().getItem(0).setChecked(true);
        currentFragment = createHomeFragment();
        fragmentManager.beginTransaction().replace(R.id.frame, currentFragment).commit();
        // Folders are created at once only below Android 5.0; otherwise they are created after a
        // permission result with request code 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            createAppFolders();
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; after this, the receiver gets no more
        // broadcasts.
        unregisterReceiver(finishReceiver);
        active = false;
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the permission request was interrupted, so nothing is done.
        if (grantResults.length > 0) {


            switch (requestCode) {
                case 1:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        createAppFolders();

                    }
                    break;

            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        active = true;

        String lang =  AppPreferences.INSTANCE.getString("language_pre", "en");
        // If the saved language differs from the one applied in onCreate, the activity relaunches
        // itself so that applyLanguage runs again with the new value.
        if (language.equalsIgnoreCase(lang) == false) {
            Intent intent = new Intent(HomeActivity.this, HomeActivity.this.getClass());
            HomeActivity.this.startActivity(intent);
            HomeActivity.this.finish();
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onStart() {
        active = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        active = false;
        super.onStop();
    }


    /**
     * Reads the output path from "outpath", stops ExecuteService and, only while active, opens
     * DoneActivity with a null action, so its home button just goes back. If this screen is in the
     * background, the service is still stopped but no result screen opens.
     */
    class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("outpath");

            stopService(new Intent(getBaseContext(), ExecuteService.class));

            if (active) {
                DoneActivity.launch(getBaseContext(), null, path);
            }
        }
    }
}
