/*
 * Shows the activity_session layout when the screen is created, and does nothing else.
 */
package com.seltelio.syervpnv2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SessionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
    }
}
