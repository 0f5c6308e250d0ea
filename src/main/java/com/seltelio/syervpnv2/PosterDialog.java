/*
 * Shows a centred dialog holding one poster image, which closes when the image, the back key or
 * the area outside is tapped.
 */
package com.seltelio.syervpnv2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * 居中 Poster 弹框（视窗占比 75%），点击图片消失
 */
public class PosterDialog extends Dialog {

    private float widthPercent = 0.75f; // 占比可调节

    public PosterDialog(Context context) {
        super(context, R.style.PosterDialogStyle);
    }

    /**
     * This value is read only in show, so it must be set before show is called to take effect.
     */
    public void setWidthPercent(float percent) {
        this.widthPercent = percent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_poster);

        ImageView iv = findViewById(R.id.ivPoster);
        iv.setImageResource(R.drawable.play2);
        iv.setOnClickListener(v -> dismiss());

        setCancelable(true);
        setCanceledOnTouchOutside(true); // 点击外部也可关闭
    }

    @Override
    public void show() {
        // The window is sized after super.show(). Width is the screen width times widthPercent,
        // truncated to an int: 1080 px at 0.75 gives 810 px.
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 宽度按比例，高度自适应
            window.setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * widthPercent),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }
}
