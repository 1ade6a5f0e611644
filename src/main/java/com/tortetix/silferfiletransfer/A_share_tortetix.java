package com.tortetix.silferfiletransfer;

public class A_share_tortetix extends android.support.v7.app.AppCompatActivity {
}
