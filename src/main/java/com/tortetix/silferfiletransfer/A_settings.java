package com.tortetix.silferfiletransfer;

public class A_settings extends android.support.v7.app.AppCompatActivity {
}
