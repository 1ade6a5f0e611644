/*
 * First-run screen that asks for a device name, writes the initial preferences and then opens
 * MainActivity. Typed text passes through nameFilter, and a text watcher enables Continue only
 * while the text holds at least one word character. A global-layout listener hides or repositions
 * the icon and title according to the container's height in dp. Pressing back leaves the screen
 * and then kills the whole process.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class A_welcome extends android.support.v7.app.AppCompatActivity
{
    /** The rule for a device name, here and in Settings: ?!:\"*|/>< are not taken. */
    static final InputFilter nameFilter = new InputFilter()
    {
        // Returning "" rejects the whole inserted chunk when any of its characters is forbidden,
        // so pasting "a?b" inserts nothing. Returning null accepts the source unchanged, per the
        // InputFilter contract.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            for (int i = start; i < end; i++)
            {
                // Each char is boxed, and equals compares it with the autoboxed literal, which is
                // a plain value comparison.
                Character c = new Character(source.charAt(i));

                if (c.equals('?') || c.equals('!') || c.equals(':') || c.equals('\\') || c.equals('"') || c.equals('*') || c.equals('|') || c.equals('/') || c.equals('>') || c.equals('<'))
                    return "";

            }

            return null;
        }
    };

   @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            MyApplication.trackScreen("Welcome");
            this.setContentView(R.layout.a_welcome);

            if (getSupportActionBar() != null)
                getSupportActionBar().hide();

            final View container = findViewById(R.id.rr_container);
            final View icon = container.findViewById(R.id.iv);
            final View title = container.findViewById(R.id.tv);

            // Three height bands, in dp of the container: below 200 the icon and title are hidden;
            // from 200 to 299 only the title shows, pinned to the top; from 300 up both show, with
            // the title centred. The listener can fire on every layout pass.
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override

                public void onGlobalLayout()
                {
                    // An int height divided by the float density gives dp: 500 px at density 2.0
                    // gives 250.0, which falls in the middle band.
                    if (container.getHeight() / getResources().getDisplayMetrics().density < 200)
                    {
                        icon.setVisibility(View.GONE);
                        title.setVisibility(View.GONE);
                    }
                    else if (container.getHeight() / getResources().getDisplayMetrics().density < 300)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            // Removed before the layout params change, so the layout pass that the
                            // change triggers does not run this branch again. It is re-added after
                            // 1000 ms, so later height changes are still handled.
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } // Remove it for API level less than 16
                        else
                        {
                            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        icon.setVisibility(View.GONE);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // dpToPx rounds to the nearest pixel: 30 dp at density 1.5 gives (int)(45
                        // + 0.5) = 45.
                        params.setMargins(dpToPx(30), dpToPx(20), dpToPx(30), dpToPx(5));

                        title.setVisibility(View.VISIBLE);
                        title.requestLayout();
                        title.setLayoutParams(params);

                        final ViewTreeObserver.OnGlobalLayoutListener self = this;

                        AppUtils.runOnMainThreadDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    container.getViewTreeObserver().addOnGlobalLayoutListener(self);
                                }
                                catch (Exception ex)
                                {

                                }
                            }
                        }, 1000);
                    }
                    else
                    {
                        icon.setVisibility(View.VISIBLE);
                        title.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // -1 is RelativeLayout.TRUE, so this turns centring on; the check below
                        // reads the same rule back as nonzero.
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        params.setMargins(dpToPx(30), 0, dpToPx(30), 0);
                        // Applied only while the title is not centred yet: new layout params start
                        // another layout pass, which calls this listener again, without end.
                        if (((RelativeLayout.LayoutParams) title.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT) == 0)
                            title.setLayoutParams(params);

                    }
                }
            };

           // Registered once here. The middle band is the only branch that removes it, and only
           // for one second.
           container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            final Button button = (Button) container.findViewById(R.id.btt_continue);
            final EditText editText = (EditText) container.findViewById(R.id.ed);

            editText.setFilters(new InputFilter[]{nameFilter});
            editText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count)
                {
                    // The regex needs at least one letter, digit or underscore anywhere, so a name
                    // of only spaces or punctuation keeps Continue disabled; an empty field does
                    // too.
                    if (editText.getText().length() > 0 && editText.getText().toString().matches(".*\\w.*"))
                    {
                        button.setEnabled(true);
                    }
                    else
                    {
                        button.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable)
                {

                }
            });
            editText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    editText.requestFocus();
                }
            });

            button.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // user_preference is also the file MyApplication reads for
                        // collect_analytics_data. That key is not written here, so it keeps its
                        // default of true.
                        SharedPreferences prefs = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean("welcome", false);
                        editor.putBoolean("sound", false);

                        editor.putBoolean("notification", true);
                        editor.putBoolean("auto_accept_connection", true);
                        // The name is stored as typed; nameFilter has already kept the forbidden
                        // characters out.
                        editor.putString("name", editText.getText().toString());
                        editor.putBoolean("b_never_connect", true);
                        editor.putBoolean("bm_default", false);
                        // apply updates the in-memory preferences immediately and writes to disk
                        // in the background, so MainActivity sees the values even before the write
                        // finishes.
                        editor.apply();

                        Intent it = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(it);

                        // Finishing removes the welcome screen from the back stack, so back from
                        // MainActivity does not return here. The empty catch leaves the screen
                        // unchanged on failure.
                        A_welcome.this.finish();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "A_welcome OnCreate");
            MainActivity.showMessage("in A_welcome OnCreate: " + e.toString());
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();

            // The sleep runs on its own thread, so the back navigation and the tracking call below
            // go ahead first; after 600 ms the whole process ends, not just this activity.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(600);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    catch (Exception ee)
                    {
                    }
                }
            }).start();

            MyApplication.trackEvent("Abort Welcome", "Skip instalation", "", -1);
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "A_welcome onBackPressed");
            MainActivity.showMessage("in A_welcome onBackPressed: " + e.toString());
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, and returns 0 if the resources
     * cannot be read.
     */
    final int dpToPx(int i)
    {
        try
        {
            return (int) (i * getResources().getDisplayMetrics().density + 0.5f);
        } catch (Exception e)
        {
            return 0;
        }
    }
}
