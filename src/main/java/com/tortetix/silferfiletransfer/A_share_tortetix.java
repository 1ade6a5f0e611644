/*
 * Has no layout: onCreate passes this activity to the share helper and then finishes at once.
 */
package com.tortetix.silferfiletransfer;

import android.os.Bundle;

/**
 * Share: offers the installed app itself, by Bluetooth where it can, through the share helper,
 * and closes.
 */
public class A_share_tortetix extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.shareAppViaBluetooth(this);
        finish();
    }
}
