/*
 * A themed one-button dialog. Callers set the title, message, button text and an optional listener
 * before show(), and onCreate copies those values into the bluealert layout. Tapping the button
 * area calls the listener, or dismisses the dialog when no listener was given, so a listener must
 * dismiss the dialog itself.
 */
package com.seltelio.syervpnv2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BlueAlertDialog extends Dialog {
    private String AlertTitleMessage = "";
    private String AlertMessageContent = "";
    private TextView AlertTitle;
    private TextView AlertMessage;
    private onKnowOnclickListener knowListener;
    private TextView knowMessage;
    private LinearLayout knowPower;
    /**
     * Stays null until setKnowListener runs, which leaves the button text empty.
     */
    private String knowContent = null;
    public BlueAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluealert);
        AlertTitle = findViewById(R.id.bluealert_title);
        AlertMessage = findViewById(R.id.bluealert_message);
        // The setters only store values and onCreate reads them once, on first show, so later
        // changes are not displayed.
        AlertTitle.setText(AlertTitleMessage);
        AlertMessage.setText(AlertMessageContent);

        knowMessage = findViewById(R.id.bluealert_konw);
        knowMessage.setText(knowContent);

        knowPower = findViewById(R.id.bluealert_power);

        // The click target is the whole knowPower container, not just the text view.
        knowPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (knowListener == null){
                    BlueAlertDialog.this.dismiss();
                }else{
                    knowListener.onKnow();
                }
            }
        });
    }
    public void setAlertTitle(String title){
        this.AlertTitleMessage = title;
    }
    public void setAlertMessage(String message){
        this.AlertMessageContent = message;
    }
    public void setKnowListener(String knows,onKnowOnclickListener know){
        this.knowListener = know;
        this.knowContent = knows;
    }
    public interface onKnowOnclickListener{
        public void onKnow();
    }
}
