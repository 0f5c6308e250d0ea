/*
 * Shows the activity_server2 layout and nothing more; no state, listeners or threads are set up.
 */
package com.seltelio.syervpnv2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Server2Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server2);
    }
}
