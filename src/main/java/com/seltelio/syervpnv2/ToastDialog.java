/*
 * A dialog that shows the toast_mes layout with the window's background drawable cleared, so only
 * the layout's own drawing appears.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialog;

public class ToastDialog extends AppCompatDialog {





    public ToastDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.toast_mes);

    }
}
