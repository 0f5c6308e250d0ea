/*
 * A dialog that shows the load_dialog layout with a message; onCreate copies the message into the
 * view only once, so setMessager must be called before the dialog is first shown.
 */
package com.seltelio.syervpnv2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A spinner with a message, shown while a request runs.
 */
public class LoadDialog extends Dialog {
    private String messager = "";

    public LoadDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load_dialog);
        ((TextView) findViewById(R.id.load_messager)).setText(messager);
    }

    public void setMessager(String messager) {
        this.messager = messager;
    }
}
