/*
 * Shows the about screen: a toolbar whose up arrow goes back, three icons that open external pages
 * through the peer list manager, and the name, email and app version, which are filled in on each
 * start. Failures in onCreate and onResume are reported and shown through
 * MainActivity.showMessage, while a failure in onStart kills the process.
 */
package com.tortetix.silferfiletransfer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class A_about_develope extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            AppUtils.applyLanguage(this);
            MyApplication.trackScreen("About Developer");
            setContentView(R.layout.a_about_develope);
            Toolbar _toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            setSupportActionBar(_toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Each icon opens its own fixed address, passing null as the second argument.
            findViewById(R.id.iv_facebook).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceTorteTix.peerListManager.openWebLink("https://www.facebook.com/example.page",null);
                }
            });
            findViewById(R.id.iv_site).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceTorteTix.peerListManager.openWebLink("http://www.developer.example",null);
                }
            });
            findViewById(R.id.iv_yt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceTorteTix.peerListManager.openWebLink("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID",null);
                }
            });
        }catch (Exception e){
            MyApplication.reportException(e,"A_about_develope onCreate");
            MainActivity.showMessage("in A_about_develope onCreate: " + e.toString());
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, acts as back.
        onBackPressed();
        return true;
    }
    @Override
    protected void onResume() {
        try{
            super.onResume();
            // Registers this screen as the application's foreground activity.
            MyApplication.instance.setForegroundActivity(this);
        }catch (Exception e){
            MyApplication.reportException(e,"A_about_develope onResume");
            MainActivity.showMessage("in A_about_develope onResume: " + e.toString());
        }



    }
    @Override
    protected void onPause()
    {
        try{
            super.onPause();
            // Starts the application's idle timer each time this screen leaves the foreground.
            MyApplication.instance.startIdleTimer();
        }catch (Exception e){
            MainActivity.showMessage("in A_about_develope onPause: " + e.toString());
        }
    }

    @Override
    protected void onStart() {
        try{
            super.onStart();
            // Runs on every start, so the name and email are made visible and grey again and the
            // version text is read afresh.
            TextView name = (TextView) findViewById(R.id.tv_name);
            name.setVisibility(View.VISIBLE);
            name.setTextColor(getResources().getColor(R.color.black54));
            TextView email = (TextView)findViewById(R.id.tv_email);
            email.setVisibility(View.VISIBLE);
            email.setTextColor(getResources().getColor(R.color.black54));
            TextView tv_version = (TextView) findViewById(R.id.tv_version);
            PackageManager manager = this.getPackageManager();
            // versionName comes from this package's own PackageInfo; flags 0 request no extra
            // data.
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            tv_version.setText(AppUtils.getResourceString(R.string.version) + " " + info.versionName);
        }catch (Exception e){
            MyApplication.reportException(e,"A_about_develope onStart");
            // Any failure here, including a missing package entry, ends the whole process after it
            // is reported.
            android.os.Process.killProcess(android.os.Process.myPid());
        }


    }

}
