// A small stand-in for the ArcSeekBar library (com.marcinmoskala.arcseekbar), written for this project from
// its callers (members called only), not the library's own code.
package com.marcinmoskala.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Display-only arc gauge: a 240° background arc, open at the bottom, and a progress arc over it
 */
public class ArcSeekBar extends View {

    private static final float START_ANGLE = 150f;
    private static final float SWEEP_ANGLE = 240f;
    private static final float STROKE_WIDTH_DP = 6f;
    private static final int BACKGROUND_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);
    private static final int DEFAULT_PROGRESS_COLOR = Color.rgb(0xFF, 0x40, 0x81);

    private int mMaxProgress = 100;
    private int mProgress = 0;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attrs go only to View. This stub reads none of the library's own XML attributes, so
        // stroke width, colors, maximum and progress come from the fixed values and setters here.
        float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;

        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundPaint.setStrokeWidth(strokeWidth);
        mBackgroundPaint.setColor(BACKGROUND_COLOR);

        TypedValue accent = new TypedValue();
        boolean resolved = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setColor(resolved ? accent.data : DEFAULT_PROGRESS_COLOR);
    }

    /**
     * Sets the arc maximum, at least 1; a progress above it is lowered to it
     */
    public void setMaxProgress(int maxProgress) {
        mMaxProgress = Math.max(1, maxProgress);
        if (mProgress > mMaxProgress)
            mProgress = mMaxProgress;
        invalidate();
    }

    /**
     * Sets the progress, clamped to [0, max progress]
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(mMaxProgress, progress));
        invalidate();
    }

    /**
     * This stub only draws. The library's bar also takes touch input to change its progress, which
     * this stub ignores.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mBackgroundPaint.getStrokeWidth() / 2f;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height) - 2 * inset;
        if (diameter <= 0)
            return;
        float left = getPaddingLeft() + (width - diameter) / 2f;
        float top = getPaddingTop() + (height - diameter) / 2f;
        mArcRect.set(left, top, left + diameter, top + diameter);

        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mBackgroundPaint);
        float sweep = SWEEP_ANGLE * mProgress / mMaxProgress;
        if (sweep > 0)
            canvas.drawArc(mArcRect, START_ANGLE, sweep, false, mProgressPaint);
    }
}
