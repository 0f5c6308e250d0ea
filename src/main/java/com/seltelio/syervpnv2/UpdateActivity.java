/*
 * Shows the activity_update layout and does nothing else when created.
 */
package com.seltelio.syervpnv2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);



    }
}
