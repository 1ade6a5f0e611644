/*
 * Shows an about screen with a toolbar whose up arrow acts as back, three image buttons that open
 * fixed web pages through PeerListManager.openWebLink, and the app's version label. The activity
 * works with shared application state: onResume registers it as the foreground activity, and every
 * onPause starts the application idle timer. Errors in onCreate and onResume are reported and
 * shown through MainActivity.showMessage. An error in onStart is reported and then ends the
 * process.
 */
package com.tortetix.silferfiletransfer;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class Activity_about_develope extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // This runs before setContentView, so any configuration it changes is already in place
            // when the layout is inflated.
            AppUtils.applyLanguage(this);
            MyApplication.trackScreen("About Developer");
            setContentView(R.layout.activity_about_develope);
            Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
            setSupportActionBar(myToolbar);
            // getSupportActionBar cannot be null here because the toolbar was just installed as
            // the action bar. The up arrow's click arrives in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            findViewById(R.id.iv_facebook).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PeerListManager.openWebLink("https://www.facebook.com/examplevendor", null);
                }
            });
            findViewById(R.id.iv_site).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PeerListManager.openWebLink("http://www.examplevendor.example", null);
                }
            });
            findViewById(R.id.iv_yt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PeerListManager.openWebLink("https://www.youtube.com/channel/UC_EXAMPLE_CHANNEL", null);
                }
            });
        } catch (Exception e) {
            MyApplication.reportException(e, "Activity_about_develope onCreate");
            MainActivity.showMessage("in Activity_about_develope onCreate: " + e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, is handled as back and reported as consumed.
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // The slide exit animation is applied only when the activity is leaving for good, not
            // when another screen simply covers it.
            if (isFinishing())
                overridePendingTransition(R.anim.slide_up, R.anim.slide_right);
            MyApplication.instance.startIdleTimer();
        } catch (Exception e) {
            MainActivity.showMessage("in Activity_about_develope onPause: " + e.toString());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            MyApplication.instance.setForegroundActivity(this);

        } catch (Exception e) {
            MyApplication.reportException(e, "Activity_about_develope onResume");
            MainActivity.showMessage("in Activity_about_develope onResume: " + e.toString());
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            TextView tv = (TextView) findViewById(R.id.tv_name);
            // The name and email views are made visible on every onStart, so they are shown again
            // each time the screen returns to view.
            tv.setVisibility(View.VISIBLE);
            tv.setTextColor(getResources().getColor(R.color.black54));
            tv = (TextView) findViewById(R.id.tv_email);
            tv.setVisibility(View.VISIBLE);
            tv.setTextColor(getResources().getColor(R.color.black54));


            TextView tv_version = (TextView) findViewById(R.id.tv_version);
            PackageInfo pInfo;
            // Flags 0 fetch only basic package data, which includes versionName. A
            // NameNotFoundException would fall into the catch below.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            tv_version.setText(AppUtils.getResourceString(R.string.version) + " " + version);
        } catch (Exception e) {
            MyApplication.reportException(e, "Activity_about_develope onStart");
            // Any failure in this block, including a missing view, ends the whole process after
            // the report instead of showing a message.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
