/*
 * Binds a name field and seven checkboxes on the settings layout to the user_preference store.
 * onCreate loads each stored value into its view, then attaches a listener that writes every edit
 * back with apply, so there is no save step. The checkboxes are driven by three parallel arrays
 * walked in a single loop.
 */
package com.tortetix.silferfiletransfer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Settings: edits the "user_preference" values that the rest of the app reads, each with the
 * default its readers use. Every change is stored at once.
 */
public class A_settings extends android.support.v7.app.AppCompatActivity {
    /**
     * KEYS, DEFAULTS and VIEWS are read by the same index, so they must keep the same length and
     * order. For example, index 5 pairs bm_default, false and cb_easy_mode.
     */
    static final String[] KEYS = {"sound", "vibration", "notification", "auto_accept_connection",
            "collect_analytics_data", "bm_default", "adv_segurity"};
    static final boolean[] DEFAULTS = {true, true, true, true, true, false, false};
    static final int[] VIEWS = {R.id.cb_sound, R.id.cb_vibration, R.id.cb_notification,
            R.id.cb_auto_accept, R.id.cb_analytics, R.id.cb_easy_mode, R.id.cb_security};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);
        setContentView(R.layout.a_settings);
        final SharedPreferences prefs = getSharedPreferences("user_preference", MODE_PRIVATE);

        final EditText name = (EditText) findViewById(R.id.ed);
        // TorteTix is shown when no name has been stored yet.
        name.setText(prefs.getString("name", "TorteTix"));
        // The welcome screen's filter limits what can be typed here too.
        name.setFilters(new InputFilter[]{A_welcome.nameFilter});
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Kept only while it holds a word character, as on the welcome screen.
                if (s.toString().matches(".*\\w.*")) prefs.edit().putString("name", s.toString()).apply();
            }
        });

        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            CheckBox box = (CheckBox) findViewById(VIEWS[i]);
            // The checked state is set before the listener is attached, so loading the values
            // writes nothing back.
            box.setChecked(prefs.getBoolean(key, DEFAULTS[i]));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    prefs.edit().putBoolean(key, checked).apply();
                    // The analytics box also updates the in-memory flag at once, besides the
                    // stored value.
                    if (key.equals("collect_analytics_data")) MyApplication.analyticsEnabled = checked;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the idle timer that onPause starts.
        MyApplication.instance.setForegroundActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.instance.startIdleTimer();
    }
}
