/*
 * Full-screen dialog that shows one image in a ZoomView; tapping the image or the surrounding
 * container dismisses it. Callers pass the image with setDrawables before show(), because onCreate
 * applies it only once.
 */
package com.seltelio.syervpnv2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class BluePicDialoig extends Dialog {

    private ZoomView zimage;
    private LinearLayout backliner;
    private Drawable drawable;

    public BluePicDialoig(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluepic);
        backliner = findViewById(R.id.back_liner);
        zimage = findViewById(R.id.back_zoompic);
        zimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluePicDialoig.this.dismiss();
            }
        });
        backliner.setClickable(true);
        backliner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluePicDialoig.this.dismiss();
            }
        });

        // Stretches the dialog window to the full width and height; otherwise it takes the size
        // its theme gives.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        this.getWindow().setAttributes(lp);

        // Without a drawable, the ZoomView keeps whatever image its layout sets.
        if (drawable != null){
            this.zimage.setImageDrawable(drawable);
        }
    }
    public void setDrawables(Drawable drawable){
        this.drawable = drawable;
    }
}
