/*
 * A configurable confirm dialog with a title, a message, a confirm button and an optional cancel
 * button. The setters store text, colours and listeners, and onCreate applies them once, on first
 * show, so all configuration belongs before show(). Each button calls its listener if one was set
 * and otherwise just dismisses the dialog.
 */
package com.seltelio.syervpnv2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class BlueSaDialog extends Dialog {
    private AppCompatTextView title;
    private AppCompatTextView message;
    private AppCompatTextView knowMessage;
    private AppCompatTextView canelMessage;
    private String Sa_title;
    private String Sa_message;
    private onKnowOnclickListener knowListener;
    private onCanelOnclickListener canelListener;
    private String knowContent = null;
    private String canelContent = null;
    /**
     * The title colour also serves as the confirm button colour unless setKnowColor is called.
     */
    private int message_color = Color.parseColor("#6C6C6C");
    private int title_color = Color.parseColor("#2196F3");
    /**
     * Zero means unset, so a fully transparent colour (0x00000000) cannot be chosen; it falls back
     * to the default.
     */
    private int know_color;
    private int canel_color;
    /**
     * The cancel button stays hidden unless canelButtonShow(true) is called.
     */
    private boolean can_is_show = false;
    public BlueSaDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blusa);
        title = findViewById(R.id.bluesa_title);
        message = findViewById(R.id.bluesa_message);
        knowMessage = findViewById(R.id.bluesa_konw);
        canelMessage = findViewById(R.id.bluesa_canel);
        if (!can_is_show){
            canelMessage.setVisibility(View.GONE);
        }else{
            canelMessage.setVisibility(View.VISIBLE);
        }
        knowMessage.setText(knowContent);
        canelMessage.setText(canelContent);

        knowMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (knowListener == null){
                    BlueSaDialog.this.dismiss();
                }else {
                    knowListener.onKnow();
                }
            }
        });
        canelMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canelListener == null){
                    BlueSaDialog.this.dismiss();
                }else {
                    canelListener.onCanel();
                }
            }
        });
        title.setText(Sa_title);
        message.setText(Sa_message);
        title.setTextColor(title_color);
        message.setTextColor(message_color);
        if (know_color != 0){
            knowMessage.setTextColor(know_color);
        }else {
            knowMessage.setTextColor(title_color);
        }
        // An unset cancel colour falls back to the fixed #EAEAEA rather than to the title colour.
        if (canel_color != 0){
            canelMessage.setTextColor(canel_color);
        }else {
            canelMessage.setTextColor(Color.parseColor("#EAEAEA"));
        }

    }
    public void setSaTitle(String title){
        this.Sa_title = title;
    }
    public void setSaMessage(String message){
        this.Sa_message = message;
    }
    public void setTitleColor(int color){
        this.title_color = color;
    }
    public void setMessageColor(int color){
        this.message_color = color;
    }
    public void canelButtonShow(boolean show){
        this.can_is_show = show;
    }
    public void setKnowColor(int color){
        this.know_color = color;
    }
    public void setCanelColor(int color){
        this.canel_color = color;
    }
    /**
     * 1.确认按钮
     */
    public void setKnowListener(String knows, onKnowOnclickListener know){
        this.knowListener = know;
        this.knowContent = knows;
    }
    /**
     * Sets the cancel text and listener only; the button becomes visible through
     * canelButtonShow(true).
     */
    public void setCanelListener(String canels,onCanelOnclickListener canel){
        this.canelListener = canel;
        this.canelContent = canels;
    }
    public interface onKnowOnclickListener{
        public void onKnow();
    }
    public interface onCanelOnclickListener{
        public void onCanel();
    }
}
