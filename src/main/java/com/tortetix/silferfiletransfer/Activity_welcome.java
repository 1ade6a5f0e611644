/*
 * First-run screen that asks for a device name, saves it with default settings to the
 * "user_preference" file and opens MainActivity. A global layout listener hides or rearranges the
 * icon and title according to the container's height in dp. An input filter rejects certain
 * characters, and a text watcher enables the continue button only when the name holds a word
 * character. Pressing back leaves the screen and kills the process shortly after.
 */
package com.tortetix.silferfiletransfer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class Activity_welcome extends android.support.v7.app.AppCompatActivity {

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 30 dp at density 2.0 gives
     * 60.5, so 60; at density 1.5 it gives 45.5, so 45. Returns 0 if the display metrics cannot be
     * read.
     */
    final int dpToPx(int dp) {
        int px = 0;
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            px = (int) (dp * displayMetrics.density + 0.5f);
        } catch (Exception ignored) {
        }
        return px;
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // Kill the process shortly after leaving the welcome screen
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(600);
                        Process.killProcess(Process.myPid());
                    } catch (Exception ignored) {
                    }
                }
            }).start();
            MyApplication.trackEvent("Abort Welcome", "Skip instalation", "", -1);
        } catch (Exception e) {
            MyApplication.reportException(e, "Activity_welcome onBackPressed");
            MainActivity.showMessage("in Activity_welcome onBackPressed: " + e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            MyApplication.trackScreen("Welcome");
            setContentView(R.layout.activity_welcome);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            final View container = findViewById(R.id.rr_container);
            final View icon = container.findViewById(R.id.iv);
            final View title = container.findViewById(R.id.tv);

            // Adapt the icon and title to the available height
            final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public final void onGlobalLayout() {

                    // Converts the container height from pixels to dp, e.g. 500 px at density 2.0
                    // is 250 dp, which falls in the middle band.
                    float dpiHeight = container.getHeight() / getResources().getDisplayMetrics().density;

                    // Under 200 dp both views are hidden and the listener stays registered, so
                    // later layout passes check the height again.
                    if (dpiHeight < 200) {
                        icon.setVisibility(View.GONE);
                        title.setVisibility(View.GONE);
                    } else if (dpiHeight < 300) {
                        // removeOnGlobalLayoutListener exists from API 16; older versions only
                        // have the deprecated removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // In the 200 to 300 dp band the listener is removed first so the layout
                        // pass caused by the changes below does not call it again; it is re-added
                        // after 1000 ms to react to later size changes.
                        icon.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        rp.setMargins(dpToPx(30), dpToPx(20), dpToPx(30), dpToPx(5));

                        title.setVisibility(View.VISIBLE);
                        title.requestLayout();
                        title.setLayoutParams(rp);

                        // Inside the Runnable, this would mean the Runnable, so the listener is
                        // captured here for re-registration.
                        final ViewTreeObserver.OnGlobalLayoutListener self = this;
                        container.postDelayed(new Runnable() {
                            public void run() {
                                container.getViewTreeObserver().addOnGlobalLayoutListener(self);
                            }
                        }, 1000);
                    } else {
                        // At 300 dp and above the listener stays registered, so every later layout
                        // pass applies these centered params again.
                        icon.setVisibility(View.VISIBLE);
                        title.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // For boolean RelativeLayout rules any nonzero subject means true, and -1
                        // is the value of RelativeLayout.TRUE.
                        rp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        rp.setMargins(dpToPx(30), 0, dpToPx(30), 0);

                        title.setLayoutParams(rp);
                    }

                }
            };
            container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            final Button continueButton = (Button) container.findViewById(R.id.btt_continue);
            final EditText editText = (EditText) container.findViewById(R.id.ed);
            editText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // If any character in the inserted range is listed below, the whole insertion
                    // becomes empty, so pasting "a/b" adds nothing; returning null keeps the input
                    // unchanged.
                    for (int i = start; i < end; i++) {
                        Character c = new Character(source.charAt(i));
                        if (c.equals('?') || c.equals('!') || c.equals(':') || c.equals('\\') || c.equals('"') || c.equals('*') || c.equals('|') || c.equals('/') || c.equals('>') || c.equals('<'))
                            // Reject input containing characters not allowed in the name
                            return "";
                    }
                    return null;
                }
            }});
            editText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    // Enable only when the name contains a word character
                    if (editText.getText().length() > 0 && editText.getText().toString().matches(".*\\w.*")) {
                        continueButton.setEnabled(true);
                    } else {
                        continueButton.setEnabled(false);
                    }

                }
            });
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    editText.requestFocus();

                }
            });

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The name is stored exactly as typed, without trimming, together with default
                    // values for the flags. apply writes to disk asynchronously but updates the
                    // in-memory preferences at once, so MainActivity started next in the same
                    // process sees them.
                    SharedPreferences prefs = getSharedPreferences("user_preference", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("welcome", false);
                    editor.putBoolean("sound", true);
                    editor.putBoolean("notification", true);
                    editor.putBoolean("auto_accept_connection", true);
                    editor.putString("name", editText.getText().toString());
                    editor.putBoolean("b_never_connect", true);
                    editor.apply();

                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                    // Finishing removes the welcome screen from the back stack, so back from
                    // MainActivity does not return here.
                    finish();
                }
            });
        } catch (Exception e) {
            // Failures are both reported and shown through MainActivity.showMessage, and the
            // screen stays as far as it was built.
            MyApplication.reportException(e, "Activity_welcome OnCreate");
            MainActivity.showMessage("in Activity_welcome OnCreate: " + e.toString());
        }
    }

}
