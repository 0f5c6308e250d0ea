/*
 * A circular button view that draws a ring of translucent circles circling a central disc, with
 * either an icon and label or a countdown number in the middle. A self-reposting runnable advances
 * angleRad about every 16 ms, scaled by speedFactor, and invalidates; onDraw reads that angle
 * together with the geometry fixed in onSizeChanged. speedFactor is driven by ObjectAnimator
 * through its public getter and setter, via smoothBoost, which both clicks and the countdown use.
 * setState always cancels any running boost and resets speed to 1x before applying the colours,
 * icon, label and enabled flag for states 1, 2 and 3.
 */
package com.seltelio.syervpnv2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

/**
 * 带动画圆形按钮：
 * - 状态1：蓝色 + unconnert.png + “开启速跃”
 * - 状态2：倒计时（中心显示数字，自动缩小以适配圆形），加速后在末尾平滑减速
 * - 状态3：红色 + rockets2.png + “已连接”
 */
public class RconnertButton extends AppCompatButton {

    // ====== 动画/外观参数（可调） ======
    private int movingCount = 5;                 // 移动圆形的数量
    private float orbitDivisor = 6f;             // 轨道半径 = 主圆半径 / 该因子
    private int basePeriodMs = 6000;             // 环绕周期（毫秒）

    // 普通模式
    private float clickBoostFactor = 4f;         // 点击后常态加速倍率（相对基准速度）
    private int clickAccelMs     = 1000;         // 点击加速用时（当前→目标）
    private int clickHoldMs      = 1000;         // 点击保持目标速度时长
    private int clickDecelMs     = 1000;         // 点击减速用时（目标→基准）

    // 倒计时模式（状态2）
    private int countdownSeconds      = 3;       // 倒计时秒数（由外部设置）
    private float countdownTextSizeSp = 78f; //数字倒计时字号，会自动按内圆直径缩放确保显示
    private float countdownBoostFactor = 4f;     // 倒计时加速倍率（相对基准速度）

    // ====== Paint 与状态 ======
    private final Paint basePaint    = new Paint(Paint.ANTI_ALIAS_FLAG); // 基准圆
    private final Paint movingPaint  = new Paint(Paint.ANTI_ALIAS_FLAG); // 移动圆
    private final Paint textPaint    = new Paint(Paint.ANTI_ALIAS_FLAG); // 文字/数字

    private float angleRad = 0f;
    private float speedFactor = 1f;

    // ===== 蓝色1：开启速跃（状态1默认，带图标）=====
    private final int defaultBaseColor   = Color.argb(178, 48, 170, 235);
    private final int defaultMovingColor = Color.argb(76,  21, 140, 203);

    // ===== 红色：已连接（状态3）=====
    public int state3BaseColor   = Color.argb(178, 245, 73, 39);
    public int state3MovingColor = Color.argb(76,  245, 73, 39);

    // ================= 状态控制 =================
    // 1：默认未连接（蓝 + unconnert.png + “开启速跃”）
    // 2：倒计时（自适应大小数字）
    // 3：已连接（红 + rockets2.png + “已连接”）
    private int currentState = 1;

    // ===== 倒计时状态 =====
    private boolean countdownActive = false;
    private long countdownEndMs = 0L;

    // ===== 文本/图标渲染配置（状态1使用图标 + 文本）=====
    private Bitmap iconBitmap;             // 居中显示的图标
    private Bitmap iconUnconn;             // unconnert.png
    private Bitmap iconRockets;            // rockets2.png
    private String labelText = "开启速跃";   // 状态1文字
    private float textSizeSp = 20.8f;      // 文字基准字号
    private float iconTextGapDp = 0f;      // 图标与文字间距
    private float maxIconRatio  = 0.72f;   // 图标最长边 ≤ 圆直径的该比例

    // ===== 定时器（固定 ~16ms 刷新）=====
    private final Runnable updater = new Runnable() {
        @Override public void run() {
            // Radians per tick are full turn / period × speed × 16 ms; with 6000 ms and 1x that is
            // about 0.0168 rad, roughly 375 ticks per turn, and at 4x about 1.5 s per turn,
            // assuming ticks arrive on time.
            float dAngle = (float)(2 * Math.PI / basePeriodMs) * speedFactor * 16f;
            angleRad += dAngle;
            // Wrapping keeps the angle small so float precision does not degrade over long runs.
            if (angleRad > 2 * Math.PI) angleRad -= (float) (2 * Math.PI);
            invalidate();
            postDelayed(this, 16);
        }
    };

    private float cx, cy, r1, orbitR;

    public RconnertButton(Context c) { super(c); init(); }
    public RconnertButton(Context c, AttributeSet a) { super(c, a); init(); }
    public RconnertButton(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    // ========== Getter：当前 UI 状态 ==========
    public int getState() { return currentState; }

    private void init() {
        setClickable(true);

        basePaint.setStyle(Paint.Style.FILL);
        basePaint.setColor(defaultBaseColor);

        movingPaint.setStyle(Paint.Style.FILL);
        movingPaint.setColor(defaultMovingColor);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(sp(textSizeSp));

        // 预加载两张图标
        iconUnconn = getBitmapFromRes(R.drawable.unconnert);
        iconRockets = getBitmapFromRes(R.drawable.rockets2);

        // 初始为状态1（未连接）
        iconBitmap = iconUnconn;
        labelText  = "开启速跃";
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first ensures a re-attach never leaves two loops posting in parallel, which
        // would double the spin rate.
        removeCallbacks(updater);
        post(updater);
    }

    @Override protected void onDetachedFromWindow() {
        // The loop is stopped while detached, and the animator is released so it no longer drives
        // this view; the speed goes back to 1x.
        removeCallbacks(updater);
        cancelSpeedAnim();
        setSpeedFactor(1f);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float contentW = w, contentH = h;

        // 按 5:3 比例限制可用宽度
        if (contentW * 3f / 5f > contentH) {
            contentW = 5f * contentH / 3f;
        }
        // The disc diameter is 70% of the usable width.
        r1 = contentW * 0.7f / 2f;

        cx = w / 2f;
        cy = h / 2f;
        orbitR = r1 / Math.max(1f, orbitDivisor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制轨道上的移动圆
        if (movingCount > 0) {
            float step = (float)(2 * Math.PI / movingCount);
            for (int i = 0; i < movingCount; i++) {
                float a = angleRad + i * step;
                float mx = (float)(cx + orbitR * Math.cos(a));
                float my = (float)(cy + orbitR * Math.sin(a));
                // Each moving circle has the full radius r1 but is offset by orbitR, and all are
                // drawn before the base disc, so only a rim shows around it.
                canvas.drawCircle(mx, my, r1, movingPaint);
            }
        }

        // 底层中心圆
        canvas.drawCircle(cx, cy, r1, basePaint);

        if (currentState == 2) {
            // 状态2：中心显示倒计时数字（自动缩小以适配圆形）
            drawCountdownCentered(canvas);
        } else {
            // 状态1/3：图标 + 下方文本，整体垂直居中
            drawIconAndTextCentered(canvas);
        }
    }

    /**
     * 图标 + 文本整体垂直居中绘制
     * 仅用于状态1/3
     */
    private void drawIconAndTextCentered(Canvas canvas) {
        // 文本尺寸
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float textOffsetFromTop = -fm.ascent; // ascent 是负数，取反

        // 图标目标绘制尺寸（不超过直径 × maxIconRatio）
        float innerSquareSide = 2f * r1 * maxIconRatio;

        float gap = dp(iconTextGapDp);
        float totalHeight = 0f;

        RectF dst = null;
        float drawW = 0f, drawH = 0f;

        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            float bw = iconBitmap.getWidth();
            float bh = iconBitmap.getHeight();
            // Uniform scale fits the bitmap in a square of side 2·r1·maxIconRatio; with r1 = 100
            // and 0.72 the side is 144, so a 200×100 bitmap becomes 144×72.
            float scale = Math.min(innerSquareSide / bw, innerSquareSide / bh);
            drawW = bw * scale;
            drawH = bh * scale;
            float left = cx - drawW / 2f;
            float top  = 0; // 后面再统一计算
            dst = new RectF(left, top, cx + drawW / 2f, top + drawH);
            totalHeight += drawH;
        }
        // The gap counts only when an icon is drawn, so a label alone is centred on its own
        // height.
        totalHeight += (dst != null ? gap : 0);
        totalHeight += textHeight;

        // 垂直居中起点（像素）
        float startY = cy - totalHeight / 2f;

        // 绘制：先图标，再文本
        float cursor = startY;

        if (dst != null) {
            dst.top = cursor;
            dst.bottom = cursor + drawH;
            // A null source rectangle draws the whole bitmap stretched into dst.
            canvas.drawBitmap(iconBitmap, null, dst, null);
            cursor = dst.bottom;
        }
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            cursor += gap;
        }

        // 文本基线
        float baseline = cursor + textOffsetFromTop;
        canvas.drawText(labelText, cx, baseline, textPaint);
    }

    /**
     * 绘制中心倒计时数字（自动缩小以适配内圆）
     */
    private void drawCountdownCentered(Canvas canvas) {
        // 计算剩余时间（秒）
        long now = SystemClock.elapsedRealtime();
        long remainMs = Math.max(0, countdownEndMs - now);
        // Rounding up shows 3 until a full second has passed, for example 2001 ms gives 3, and 0
        // appears only once the end time is reached; the value is recomputed each frame from
        // elapsedRealtime, not from tick counts.
        int seconds = (int) Math.ceil(remainMs / 1000.0);

        // 备份当前字号，我们按需缩小以适配
        float originalSize = textPaint.getTextSize();
        // textPaint is shared with the label, so its size is saved here and restored after
        // drawing.
        textPaint.setTextSize(sp(countdownTextSizeSp));

        // 内圆直径限制：宽度稍留余量避免贴边
        float maxWidth = 2f * r1 * 0.90f;

        String text = String.valueOf(seconds);
        float textWidth = textPaint.measureText(text);
        // Oversized digits are shrunk to fit 90% of the diameter; with r1 = 100 the limit is 180,
        // so a 240-wide text is scaled by 0.75.
        if (textWidth > maxWidth && textWidth > 0) {
            float scale = maxWidth / textWidth;
            textPaint.setTextSize(textPaint.getTextSize() * scale);
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Subtracting the midpoint of ascent and descent centres the glyphs vertically on cy.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;

        canvas.drawText(text, cx, baseline, textPaint);

        // 还原画笔大小
        textPaint.setTextSize(originalSize);
    }

    // —— 点击 → 点击加速；倒计时中忽略点击（同时已禁用按钮）
    @Override
    public boolean performClick() {
        super.performClick();
        // In state 2 the view is disabled, and this check also skips the boost if a click still
        // reaches it.
        if (currentState != 2) {
            smoothBoost(clickBoostFactor, clickAccelMs, clickHoldMs, clickDecelMs);
        }
        return true;
    }

    // —— 平滑加速/减速（点击与倒计时共用）
    private AnimatorSet speedAnimSet;

    private void smoothBoost(float targetFactor, int accelMs, int holdMs, int decelMs) {
        float base = 1f;

        cancelSpeedAnim();

        // Starting from the current speedFactor lets a new boost continue smoothly from a partly
        // finished one. The property name requires the public setSpeedFactor and getSpeedFactor
        // below.
        ObjectAnimator up = ObjectAnimator.ofFloat(this, "speedFactor", speedFactor, targetFactor);
        up.setDuration(Math.max(0, accelMs));
        up.setInterpolator(new LinearInterpolator());

        ObjectAnimator hold = ObjectAnimator.ofFloat(this, "speedFactor", targetFactor, targetFactor);
        hold.setDuration(Math.max(0, holdMs));
        hold.setInterpolator(new LinearInterpolator());

        ObjectAnimator down = ObjectAnimator.ofFloat(this, "speedFactor", targetFactor, base);
        down.setDuration(Math.max(0, decelMs));
        down.setInterpolator(new LinearInterpolator());

        speedAnimSet = new AnimatorSet();
        // The three stages run back to back: ramp up, constant hold, then ramp down to 1x.
        speedAnimSet.playSequentially(up, hold, down);
        speedAnimSet.start();
    }

    private void cancelSpeedAnim() {
        if (speedAnimSet != null) {
            // Cancelling leaves speedFactor at whatever value it had reached, so callers that need
            // 1x set it afterwards.
            speedAnimSet.cancel();
            speedAnimSet = null;
        }
    }

    // —— 状态切换 ——
    public void setState(int state) {
        cancelSpeedAnim();
        setSpeedFactor(1f);
        countdownActive = false;

        currentState = state;
        switch (state) {
            case 1: // 未连接（蓝 + unconnert.png + “开启速跃”）
                setEnabled(true);
                basePaint.setColor(defaultBaseColor);
                movingPaint.setColor(defaultMovingColor);

                if (iconUnconn == null || iconUnconn.isRecycled())
                    iconUnconn = getBitmapFromRes(R.drawable.unconnert);
                iconBitmap = iconUnconn;
                labelText = "开启速跃";
                break;

            case 2: // 倒计时（隐藏图标与文字，仅显示数字）
                setEnabled(false); // 用户不可按

                // 外观保持蓝色基准
                basePaint.setColor(defaultBaseColor);
                movingPaint.setColor(defaultMovingColor);

                iconBitmap = null;
                countdownActive = true;
                // The end time uses the monotonic clock so wall-clock changes do not affect the
                // countdown.
                countdownEndMs = SystemClock.elapsedRealtime() + Math.max(0, countdownSeconds) * 1000L;

                // === 平滑加减速曲线（倒计时版）===
                // 加速/保持/减速三段，accel 与 decel 彼此相等
                startCountdownBoostCurve();
                break;

            case 3: // 已连接（红 + rockets2.png + “已连接”）
                setEnabled(true);
                basePaint.setColor(state3BaseColor);
                movingPaint.setColor(state3MovingColor);

                if (iconRockets == null || iconRockets.isRecycled())
                    iconRockets = getBitmapFromRes(R.drawable.rockets2);
                iconBitmap = iconRockets;
                labelText = "已连接";
                break;

            default:
                // Unknown values fall back to state 1; the recursive call sets currentState to 1
                // again, overwriting the invalid value stored above.
                setState(1);
        }
        invalidate();
    }

    /**
     * 倒计时平滑加减速曲线配置：
     *  - 渐快至目标（target = countdownBoostFactor）
     *  - 保持该速度
     *  - 末尾平滑减速回基准（base = 1x）
     * 满足：加速 = 减速，三段总时长 = 倒计时总时长。
     */
    private void startCountdownBoostCurve() {
        // With zero seconds there is no boost and the speed stays at 1x.
        final int totalMs = Math.max(0, countdownSeconds) * 1000;
        if (totalMs == 0) {
            setSpeedFactor(1f);
            return;
        }
        // 加/减速各取总时长的一半，上限 1s；剩余时间用于保持
        int half = totalMs / 2;
        // Each ramp is half the total, capped at 1 s, with the rest held: 3 s gives 1000/1000/1000
        // ms, and 1 s gives 500/0/500 ms.
        int accel = Math.min(1000, half);
        int decel = Math.min(1000, half);
        int hold  = Math.max(0, totalMs - accel - decel);

        smoothBoost(countdownBoostFactor, accel, hold, decel);
    }

    // —— 资源解码（含 VectorDrawable） ——
    private Bitmap getBitmapFromRes(int resId) {
        Drawable d = AppCompatResources.getDrawable(getContext(), resId);
        if (d == null) return null;
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        // Drawables with no intrinsic size, which report -1, are rendered as a 64 dp square.
        if (w <= 0 || h <= 0) { w = h = (int) dp(64); }
        // Rasterising once here lets onDraw reuse the bitmap instead of redrawing vector paths
        // every frame.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        d.setBounds(0, 0, w, h);
        d.draw(cv);
        return bmp;
    }

    // —— 给 ObjectAnimator 用的属性访问器 ——
    public float getSpeedFactor() { return speedFactor; }
    /**
     * Negative values are clamped to zero, which freezes the rotation instead of reversing it.
     */
    public void setSpeedFactor(float f) { speedFactor = Math.max(0f, f); }

    // —— 公开 API ——
    public void setIcon(Bitmap bmp) { this.iconBitmap = bmp; invalidate(); }

    public void setLabelText(String text) {
        this.labelText = text == null ? "" : text;
        invalidate();
    }

    public void setTextSizeSp(float sp) { this.textSizeSp = sp; textPaint.setTextSize(sp(sp)); invalidate(); }
    public void setIconTextGapDp(float dp) { this.iconTextGapDp = dp; invalidate(); }
    public void setMaxIconRatio(float r) { this.maxIconRatio = r; invalidate(); }

    public void setMovingCount(int count) { this.movingCount = Math.max(0, count); invalidate(); }

    public void setOrbitDivisor(float divisor) {
        this.orbitDivisor = Math.max(1f, divisor);
        // orbitR is recomputed at once because onSizeChanged runs only on resize; before the first
        // layout r1 is 0, so orbitR stays 0 until then.
        this.orbitR = r1 / this.orbitDivisor;
        invalidate();
    }

    /**
     * The 200 ms floor caps a full turn at 80 ticks.
     */
    public void setBasePeriodMs(int ms) { this.basePeriodMs = Math.max(200, ms); }

    /** 点击加速参数：倍率 + 三段时长（普通按钮模式） */
    public void setClickBoostProfile(float factor, int accelMs, int holdMs, int decelMs) {
        // A factor below 1 is raised to 1, so a click never slows the rotation below base speed.
        this.clickBoostFactor = Math.max(1f, factor);
        this.clickAccelMs = Math.max(0, accelMs);
        this.clickHoldMs  = Math.max(0, holdMs);
        this.clickDecelMs = Math.max(0, decelMs);
    }

    /** 倒计时配置（状态2：动画速度与数字字号微调） */
    public void setCountdownSeconds(int seconds) { this.countdownSeconds = Math.max(0, seconds); }
    public void setCountdownTextSizeSp(float sp) { this.countdownTextSizeSp = Math.max(1f, sp); }
    public void setCountdownBoostFactor(float factor) { this.countdownBoostFactor = Math.max(1f, factor); }

    // —— 工具：dp/sp 换算 ——
    private float dp(float v) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
    private float sp(float v) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }
}
