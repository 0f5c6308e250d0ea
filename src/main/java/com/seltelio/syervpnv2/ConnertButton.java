/*
 * Draws a round connect button: filled rings pulse outward around a central disc, and the centre
 * shows an icon with status text or a countdown digit, chosen by a state code from 1 to 4. A
 * background thread, started in the constructor or on attach, changes ring radii, ring alpha,
 * colour and countdown text on each tick. It then posts a message to a main-looper Handler that
 * calls invalidate, and onDraw paints from those fields. Callers drive it through setState, and
 * the state field is static, so every instance shares one state. Detaching from the window clears
 * the thread reference, which ends the loop.
 */
package com.seltelio.syervpnv2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ConnertButton extends AppCompatButton {
    public boolean isconnert = false;
    private int text_load = 0;

    //1=Unconnected 2=Connecting 3=Connection complete 4=Counting up
    private static int btn_status=1;


    /**
     * Centre text for state 1 and the countdown digit for states 2 and 4; written by the animation
     * loop, setState and changOne on different threads.
     */
    private String mystatus = "网络连接中";
    /**
     * Hex colour parsed on every draw for the disc and rings; the loop switches it between two
     * values, one for states 1 and 2 and one for 3 and 4.
     */
    private String colormain = "#5DADE2";

    //辅助
    private volatile Thread upMainView = null;

    private Paint p1 ,p2,p3,p4,pt;

    /**
     * Alpha values of the three pulsing rings; each falls by one per tick and is set back to 100
     * when its ring's radius wraps.
     */
    private int cap = 100;
    private int cap2 = 100;
    private int cap3 = 100;
    int pause = 0;

    /**
     * Ring radii; each grows by one per tick through 100 values (cir1 220 to 319, cir2 200 to 299,
     * cir3 180 to 279) before wrapping, so a ring is faintest, alpha 1, at its widest radius.
     */
    private int cir1 = 220;
    private int cir2 = 200;
    private int cir3 = 180;


    private int cir_width;

    /**
     * Countdown tick counter; it is set to 0 on every tick in states 1 and 3, so a countdown
     * entered from those states starts at the first step.
     */
    private int load = 0;
    private int mlength = 0;
    private int logino=0;
    /**
     * Runs on its own thread, one tick per pass, until the view leaves its window. It then sleeps
     * by state: 16 ms unconnected, 6 ms connecting, 12 ms connected.
     */
    Runnable anim = new Runnable() {
        public void run() {
            Activity mainActivity = (Activity) getContext();
            // Loops only while this thread is still the one stored in upMainView; clearing or
            // replacing that reference stops it after the current pass.
            while (upMainView == Thread.currentThread()){
                if(btn_status==1|btn_status==2){
                    //  UnConnected
                    colormain="#5DADE2";
                }else {
                    //  Connected
                    colormain="#E74C3C";
                }
                if(btn_status==2){
                    text_load++;
                    // The digit steps 3, 2, 1, 0 every 140 ticks, and once load passes 420 no case
                    // matches and "0" stays; with the 6 ms sleep below, each step lasts at least
                    // 140 × 6 = 840 ms.
                    switch (load){
                        case 0:mystatus="3";break;
                        case 140:mystatus="2";break;
                        case 280:mystatus="1";break;
                        case 420:mystatus="0";break;
                    }
                    load++;
                    text_load++;
                }
                if (btn_status==4){
                    text_load++;
                    // Same 140-tick steps counting up from 0 to 3; load is reset only in states 1
                    // and 3, so the count starts at "0" only when entered from one of those.
                    switch (load){
                        case 0:mystatus="0";break;
                        case 140:mystatus="1";break;
                        case 280:mystatus="2";break;
                        case 420:mystatus="3";break;
                    }
                    load++;
                    text_load++;
                }
                cir1++;
                cir2++;
                cir3++;
                cap--;
                cap2--;
                cap3--;
                mlength++;
                // Radius and alpha are reset together, which keeps each ring's fade tied to its
                // growth.
                if (cir1==320){cir1=220;cap=100;}
                if (cir2==300){cir2=200;cap2=100;}
                if (cir3==280){cir3=180;cap3=100;}
                // invalidate has to run on the main thread, so the redraw is posted through h1
                // instead of being called from this thread.
                upView();
                if(btn_status==3){
                    load = 0;
                    try {
                        Thread.sleep(12);
                    } catch (InterruptedException e) {

                    }
                }
                if(btn_status==2){
                    try {
                        Thread.sleep(6);
                    } catch (InterruptedException e) {

                    }
                }
                if(btn_status==1){
                    load = 0;
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {

                    }
                }
                if(mlength==1200) mlength=0;
            }
        }
    };

    /**
     * Handler on the main looper; only message code 10, sent by upView, is acted on, and it
     * triggers a redraw.
     */
    Handler h1 = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    invalidate();
                    break;
            }
        }
    };

  /**
   * Each instance starts its own animation thread when constructed; a detach ends it and a
   * reattach starts a new one.
   */
  public ConnertButton(Context context, AttributeSet attrs) {
        super(context, attrs);
      p1 = new Paint();
      p2 = new Paint();
      p3 = new Paint();
      p4 = new Paint();
      pt = new Paint();
        // The field initializer has just set the reference to null, so this starts a thread, and
        // onAttachedToWindow then finds it set and starts none.
        if (upMainView == null) {
            upMainView = new Thread(anim);
            upMainView.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The rings share colormain but take their alpha from the cap values; p1 keeps the full
        // alpha of the parsed colour, so the fixed 220-radius disc stays solid.
        p1.setColor(Color.parseColor(colormain));
        p2.setColor(Color.parseColor(colormain));
        p2.setAlpha(cap);
        p3.setColor(Color.parseColor(colormain));
        p3.setAlpha(cap2);
        p4.setColor(Color.parseColor(colormain));
        p4.setAlpha(cap3);
        // Paint's default fill style draws filled discs centred on the canvas, each translucent
        // ring disc layered over the solid one.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, 220, p1);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, cir1, p2);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, cir2, p3);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, cir3, p4);
        pt.setTextSize(20);
        pt.setColor(Color.WHITE);
        // State picks the centre content: icon and text for 1 and 3, a large digit for 2 and 4;
        // any other value draws only the discs.
        switch (btn_status){
            case 1:changOne(canvas);break;
            case 2:changeTwo(canvas);break;
            case 3:changeThree(canvas);break;
            case 4:changeFour(canvas);break;
        }
    }
    public int getState(){
      return  btn_status;
    }
    public void setPause(int status){
        pause = status;
    }

    /**
     * Scales the unconnected icon to 240 by 240 per axis, so a 480 by 360 source uses factors 0.5
     * and about 0.667, then draws it centred horizontally and raised 30 px, spanning centre - 150
     * to centre + 90. The drawable must be a BitmapDrawable for the cast to succeed.
     */
    private void changOne(Canvas canvas){
        Paint p2 = new Paint();

        Resources res =getResources();
        if(btn_status!=2){
            mystatus = "未连接";
        }

        int unconnerts = R.drawable.unconnert;
        // colormain ends as the same value the loop assigns in states 1 and 2.
        colormain = "#FF03A9F4";
        BitmapDrawable bmpDrawable = (BitmapDrawable) res.getDrawable(unconnerts, null);
        colormain = "#5DADE2";
        Bitmap btimg = bmpDrawable.getBitmap();
        int bitmapWidth = btimg.getWidth();
        Matrix matrix = new Matrix();
        int bitmapHeight = btimg.getHeight();
        matrix.postScale(240f / bitmapWidth,
                240f / bitmapHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(btimg, 0, 0, bitmapWidth,
                bitmapHeight, matrix, true);
        canvas.drawBitmap(resizedBitmap, canvas.getWidth()/2-120, canvas.getHeight()/2-150, p2);
        Paint pt1 = new Paint();
        pt1.setTextSize(60);
        pt1.setColor(Color.parseColor("#FF313131"));
        // A baseline 100 px below centre puts the text 10 px under the icon's bottom edge at
        // centre + 90.
        canvas.drawText(mystatus,canvas.getWidth()/2-85,canvas.getHeight()/2+100,pt1);
    }
    /**
     * Draws the current countdown digit in white at size 220; "1" uses a left offset of 45 px, and
     * every other text uses 60 px.
     */
    private void changeTwo(Canvas canvas){
        Paint pt1 = new Paint();
        pt1.setTextSize(220);
        pt1.setStrokeWidth(100);
        pt1.setColor(Color.parseColor("#FFFFFF"));
       if(mystatus.equals("1")){
           canvas.drawText(mystatus,canvas.getWidth()/2-45,canvas.getHeight()/2+90,pt1);
       }else {
           canvas.drawText(mystatus,canvas.getWidth()/2-60,canvas.getHeight()/2+90,pt1);
       }

    }
    /**
     * Same drawing as changeTwo, used for the counting-up state 4.
     */
    private void changeFour(Canvas canvas){
        Paint pt1 = new Paint();
        pt1.setTextSize(220);
        pt1.setStrokeWidth(100);
        pt1.setColor(Color.parseColor("#FFFFFF"));
        if(mystatus.equals("1")){
            canvas.drawText(mystatus,canvas.getWidth()/2-45,canvas.getHeight()/2+90,pt1);
        }else {
            canvas.drawText(mystatus,canvas.getWidth()/2-60,canvas.getHeight()/2+90,pt1);
        }

    }

    /**
     * Draws the connected icon with the same 240 px scaling and placement as changOne, then a
     * fixed white label; the label is a literal, so the mystatus set above is not what appears.
     */
    private void changeThree(Canvas canvas){
        Paint p2 = new Paint();

        Resources res =getResources();
        if(btn_status!=2){
            mystatus = "已连接";
        }

        BitmapDrawable bmpDrawable = (BitmapDrawable) res.getDrawable(R.drawable.rockets2, null);



        Bitmap btimg = bmpDrawable.getBitmap();
        int bitmapWidth = btimg.getWidth();
        Matrix matrix = new Matrix();
        int bitmapHeight = btimg.getHeight();
        matrix.postScale(240f / bitmapWidth,
                240f / bitmapHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(btimg, 0, 0, bitmapWidth,
                bitmapHeight, matrix, true);
        canvas.drawBitmap(resizedBitmap, canvas.getWidth()/2-120, canvas.getHeight()/2-150, p2);
        Paint pt1 = new Paint();
        pt1.setTextSize(60);
        pt1.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawText("已连接",canvas.getWidth()/2-90,canvas.getHeight()/2+100,pt1);

    }
    /**
     * Restarts the loop after a detach; the null check avoids a second thread while the
     * constructor's thread is still current.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (upMainView == null) {
            upMainView = new Thread(anim);
            upMainView.start();
        }
    }
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        logino=1;
        // Ends the loop without interrupting it, so a sleep already in progress finishes first.
        upMainView = null;
    }

    /**
     * Called from the animation thread once per tick; each call queues a new message, so redraws
     * are requested at the loop's tick rate.
     */
    private void upView() {
        Message msg = new Message();
        msg.what = 10;
        h1.sendMessage(msg);
    }
    public void changConnert(boolean c){
        isconnert = c;
    }
    /**
     * Returns the same state code as getState, not the isconnert flag.
     */
    public int getConnert(){
      return btn_status;
    }
    /**
     * A repeat of the current state is ignored. Entering state 2 presets "3" so a frame drawn
     * before the loop's switch runs already shows it; the field is static, so every instance
     * changes.
     */
    public void setState(int state){
        if (this.btn_status != state) {
            if(state == 2){
                this.mystatus = "3";
            }
            this.btn_status = state;
        }
    }
}
