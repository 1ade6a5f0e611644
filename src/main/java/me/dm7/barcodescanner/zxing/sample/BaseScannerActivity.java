/*
 * Activity base class whose options-menu handler closes the screen when the toolbar's home item is
 * chosen and passes every other item to the framework.
 */
package me.dm7.barcodescanner.zxing.sample;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shared base: the toolbar Up button simply finishes the activity.
 */
public class BaseScannerActivity extends AppCompatActivity {
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                // Returning true marks the item as consumed, so the superclass never sees the home
                // item.
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
