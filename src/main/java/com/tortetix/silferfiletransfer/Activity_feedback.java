/*
 * Shows a feedback form with subject and message fields, and the send button passes both to an
 * email app through a mailto intent. The toolbar's up arrow goes through onBackPressed. Any
 * exception during setup is swallowed, so the screen may then be only partly wired.
 */
package com.tortetix.silferfiletransfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Activity_feedback extends android.support.v7.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_feedback);
			Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// On Lollipop and newer the separate toolbar_shadow view is hidden; older versions
			// keep it visible.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
			}

			final EditText subjectField = (EditText) findViewById(R.id.ed_subject);
			final EditText messageField = (EditText) findViewById(R.id.ed_message);

			Button sendButton = (Button) findViewById(R.id.btt_send);

			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The bare mailto: data limits ACTION_SENDTO to apps that handle email URIs, while
                // the recipient, subject and body travel as extras.
                intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, subjectField.getText().toString());
				intent.putExtra(Intent.EXTRA_TEXT, messageField.getText().toString());
				// resolveActivity returns null when no installed app accepts the intent, so the
				// click then does nothing rather than throwing ActivityNotFoundException.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
				}
			});
		} catch (Exception ignored) {}
	}
	
    /**
     * Every menu item, including the home-as-up arrow, is handled as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
