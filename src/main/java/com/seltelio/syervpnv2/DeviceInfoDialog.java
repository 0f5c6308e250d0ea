/*
 * Shows one device's label, system and last login time, with a delete button. The setters only
 * store text, and onCreate copies it into the views, so they must be called before the dialog is
 * first shown. The delete button calls the listener if one is set and does not dismiss the dialog
 * itself.
 */
package com.seltelio.syervpnv2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The other device's name, system and last login, with a button that removes it.
 */
public class DeviceInfoDialog extends Dialog {
    /**
     * These defaults leave a field blank when its setter is not called.
     */
    private String lable = "";
    private String systems = "";
    private String loginTime = "";
    private onDelectListener delect;

    public DeviceInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_info);
        ((TextView) findViewById(R.id.device_info_lable)).setText(lable);
        ((TextView) findViewById(R.id.device_info_system)).setText(systems);
        ((TextView) findViewById(R.id.device_info_time)).setText(loginTime);
        findViewById(R.id.device_info_delect).setOnClickListener(v -> {
            if (delect != null) {
                delect.onDelect();
            }
        });
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public void setSystems(String systems) {
        this.systems = systems;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public void setDelect(onDelectListener delect) {
        this.delect = delect;
    }

    /**
     * Called when the delete button is tapped.
     */
    public interface onDelectListener {
        void onDelect();
    }
}
