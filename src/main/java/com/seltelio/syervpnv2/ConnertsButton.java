/*
 * A larger variant of the connect button with states 1 to 3: rings pulse out from radii 300, 270
 * and 240 around a 300-radius disc, and the icon and text are scaled up. It redeclares the
 * animation fields, loop, Handler and state methods, so its own per-instance btn_status, not the
 * parent's static one, drives its drawing and its thread. Because onDraw is overridden, the
 * parent's fields no longer reach the screen. setState here changes only this instance's field.
 */
package com.seltelio.syervpnv2;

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

public class ConnertsButton extends ConnertButton {
    public boolean isconnert = false;
    private int text_load = 0;

    //1=Unconnected 2=Connecting 3=Connection complete
   private int btn_status=1;


    /**
     * Countdown digit in state 2 and status text in state 1; this field hides the parent's field
     * of the same name.
     */
    private String mystatus = "网络连接中";
    private String colormain = "#5DADE2";

    private int cap = 100;
    private int cap2 = 100;
    private int cap3 = 100;
    int pause = 0;

    /**
     * Ring radii start 30 px apart and each wraps after 100 ticks (300 to 399, 270 to 369, 240 to
     * 339), when its alpha also returns to 100.
     */
    private int cir1 = 300;
    private int cir2 = 270;
    private int cir3 = 240;


    private int cir_width;

    /**
     * Countdown tick counter, set to 0 on every tick in states 1 and 3, so a countdown entered
     * from those states begins with "3".
     */
    private int load = 0;
    private int mlength = 0;
    private volatile Thread upMainView = null;
    Runnable anim = new Runnable() {
        public void run() {
            // Checks this class's own upMainView, independent of the parent's thread reference.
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
                    // Same 3, 2, 1, 0 steps every 140 ticks as the parent loop; for example load
                    // 280 sets "1", and past 420 the digit stays "0".
                    switch (load){
                        case 0:mystatus="3";break;
                        case 140:mystatus="2";break;
                        case 280:mystatus="1";break;
                        case 420:mystatus="0";break;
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
                // Each wrap point is 100 above its start, matching the 100-step alpha fade.
                if (cir1==400){cir1=300;cap=100;}
                if (cir2==370){cir2=270;cap2=100;}
                if (cir3==340){cir3=240;cap3=100;}
                // Posts through this class's h1 so that invalidate runs on the main thread.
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
     * Separate from the parent's h1, which this field hides; only code 10 is handled.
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
   * super() has already started the parent's loop. This adds a second thread that drives this
   * class's own fields, and both threads post redraws for the same view. Both end at a detach and
   * start again at a reattach.
   */
  public ConnertsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Started without a null check, since the field initializer has just set the reference to
        // null.
        upMainView = new Thread(anim);
        upMainView.start();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // super.onAttachedToWindow restarts the parent's loop if needed; this check then restarts
        // this class's loop only if it had stopped.
        if (upMainView == null) {
            upMainView = new Thread(anim);
            upMainView.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears only this class's reference; super has already cleared the parent's.
        upMainView = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Paints are created on every draw, and their colour and alphas come from this class's
        // fields, not the parent's.
        Paint p1 = new Paint();
        Paint p2 = new Paint();
        Paint p3 = new Paint();
        Paint p4 = new Paint();
        Paint pt = new Paint();
        p1.setColor(Color.parseColor(colormain));
        p2.setColor(Color.parseColor(colormain));
        p2.setAlpha(cap);
        p3.setColor(Color.parseColor(colormain));
        p3.setAlpha(cap2);
        p4.setColor(Color.parseColor(colormain));
        p4.setAlpha(cap3);
        // Fixed disc of radius 300, under rings whose radii range from 240 to 399.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, 300, p1);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, cir1, p2);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, cir2, p3);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, cir3, p4);
        pt.setTextSize(20);
        pt.setColor(Color.WHITE);
        // Only states 1 to 3 draw centre content; state 4 or any other value leaves just the
        // discs.
        switch (btn_status){
            case 1:changOne(canvas);break;
            case 2:changeTwo(canvas);break;
            case 3:changeThree(canvas);break;
        }
    }
    public int getState(){
      return  btn_status;
    }

    /**
     * Scales the unconnected icon to 320 by 320 and places its left edge 165 px left of centre and
     * its top 200 px above centre, so it spans centre - 200 to centre + 120 vertically; the status
     * text at size 80 sits on a baseline 135 px below centre.
     */
    private void changOne(Canvas canvas){
        Paint p2 = new Paint();

        Resources res =getResources();
        if(btn_status!=2){
            mystatus = "未连接";
        }

        int unconnerts = R.drawable.unconnert;
        BitmapDrawable bmpDrawable = (BitmapDrawable) res.getDrawable(unconnerts, null);
        colormain = "#5DADE2";

        Bitmap btimg = bmpDrawable.getBitmap();
        int bitmapWidth = btimg.getWidth();
        Matrix matrix = new Matrix();
        int bitmapHeight = btimg.getHeight();
        matrix.postScale(320f / bitmapWidth,
                320f / bitmapHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(btimg, 0, 0, bitmapWidth,
                bitmapHeight, matrix, true);
        canvas.drawBitmap(resizedBitmap, canvas.getWidth()/2-165, canvas.getHeight()/2-200, p2);
        Paint pt1 = new Paint();
        pt1.setTextSize(80);
        pt1.setColor(Color.parseColor("#FF313131"));
        canvas.drawText(mystatus,canvas.getWidth()/2-120,canvas.getHeight()/2+135,pt1);

    }
    /**
     * Digit at size 280, with left offsets of 55 px for "1", 80 px for "0" and 70 px for any other
     * text.
     */
    private void changeTwo(Canvas canvas){
        Paint pt1 = new Paint();
        pt1.setTextSize(280);
        pt1.setStrokeWidth(100);
        pt1.setColor(Color.parseColor("#FFFFFF"));
        if(mystatus.equals("1")){
            canvas.drawText(mystatus,canvas.getWidth()/2-55,canvas.getHeight()/2+120,pt1);
        }else if(mystatus.equals("0")){
            canvas.drawText(mystatus,canvas.getWidth()/2-80,canvas.getHeight()/2+120,pt1);
        }else {
            canvas.drawText(mystatus,canvas.getWidth()/2-70,canvas.getHeight()/2+120,pt1);
        }

    }
    public void setPause(int status){
      pause = status;
    }
    /**
     * Same 320 px icon placement as changOne, with a fixed white label on a baseline at centre +
     * 140; mystatus is updated but not drawn.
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
        matrix.postScale(320f / bitmapWidth,
                320f / bitmapHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(btimg, 0, 0, bitmapWidth,
                bitmapHeight, matrix, true);
        canvas.drawBitmap(resizedBitmap, canvas.getWidth()/2-165, canvas.getHeight()/2-200, p2);
        Paint pt1 = new Paint();
        pt1.setTextSize(80);
        pt1.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawText("已连接",canvas.getWidth()/2-120,canvas.getHeight()/2+140,pt1);

    }

    /**
     * Each tick queues one new message with code 10 on this class's Handler.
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
     * getConnert and getState both return this instance's state code.
     */
    public int getConnert(){
      return btn_status;
    }
    /**
     * Overrides the parent's setState, so only this instance's btn_status changes; the parent's
     * static state, and the timing of its loop, stay as they were.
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
