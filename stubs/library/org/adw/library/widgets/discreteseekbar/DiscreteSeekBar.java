// A small stand-in for the DiscreteSeekBar library (org.adw.library.widgets.discreteseekbar), written for
// this project from its callers (members called only), not the library's own code.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Horizontal seek bar over an integer range [min, max]: a track line with a thumb circle, dragged by touch
 */
public class DiscreteSeekBar extends View {

    /**
     * Progress changes and the start and end of a user drag
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private static final int TRACK_COLOR = Color.rgb(0xBD, 0xBD, 0xBD);
    private static final int DEFAULT_ACCENT_COLOR = Color.rgb(0xFF, 0x40, 0x81);
    private static final float TRACK_WIDTH_DP = 2f;
    private static final float THUMB_RADIUS_DP = 8f;
    private static final float HEIGHT_DP = 32f;

    private int mMin = 0;
    private int mMax = 100;
    private int mValue = 0;
    private boolean mDragging;
    private OnProgressChangeListener mListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mThumbRadius;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs go only to View, so layout attributes such as dsb_min, dsb_max and dsb_value are
     * ignored and every bar starts at 0 to 100 with value 0; the library reads these from XML.
     */
    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = THUMB_RADIUS_DP * density;

        mTrackPaint.setColor(TRACK_COLOR);
        mTrackPaint.setStrokeWidth(TRACK_WIDTH_DP * density);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);

        TypedValue accent = new TypedValue();
        boolean resolved = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        mAccentPaint.setColor(resolved ? accent.data : DEFAULT_ACCENT_COLOR);
        mAccentPaint.setStrokeWidth(TRACK_WIDTH_DP * density);
        mAccentPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    /**
     * Sets the lower bound; a bound above max raises max to min + 1
     */
    public void setMin(int min) {
        mMin = min;
        if (mMin > mMax)
            mMax = mMin + 1;
        onRangeChanged();
    }

    /**
     * Sets the upper bound; a bound below min lowers min to max - 1
     */
    public void setMax(int max) {
        mMax = max;
        if (mMax < mMin)
            mMin = mMax - 1;
        onRangeChanged();
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    /**
     * Sets the progress, clamped to [min, max]; the listener hears of a change with fromUser false
     */
    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public int getProgress() {
        return mValue;
    }

    private void onRangeChanged() {
        if (mValue < mMin || mValue > mMax)
            setProgress(mMin, false);
        invalidate();
    }

    private void setProgress(int progress, boolean fromUser) {
        int value = Math.max(mMin, Math.min(mMax, progress));
        if (value == mValue)
            return;
        mValue = value;
        invalidate();
        if (mListener != null)
            mListener.onProgressChanged(this, value, fromUser);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (HEIGHT_DP * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private float trackStart() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float trackEnd() {
        return Math.max(trackStart(), getWidth() - getPaddingRight() - mThumbRadius);
    }

    /**
     * Only the track, its filled part and a thumb circle are drawn; the library also shows a
     * floating bubble with the current value during a drag, which this stub never draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float start = trackStart();
        float end = trackEnd();
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float fraction = mMax > mMin ? (float) (mValue - mMin) / (mMax - mMin) : 0f;
        float thumbX = start + (end - start) * fraction;

        canvas.drawLine(start, y, end, y, mTrackPaint);
        canvas.drawLine(start, y, thumbX, y, mAccentPaint);
        canvas.drawCircle(thumbX, y, mThumbRadius, mAccentPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
                mDragging = true;
                if (mListener != null)
                    mListener.onStartTrackingTouch(this);
                updateFromTouch(event.getX());
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mDragging)
                    updateFromTouch(event.getX());
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP)
                        updateFromTouch(event.getX());
                    mDragging = false;
                    if (mListener != null)
                        mListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateFromTouch(float x) {
        float start = trackStart();
        float end = trackEnd();
        float fraction = end > start ? (x - start) / (end - start) : 0f;
        fraction = Math.max(0f, Math.min(1f, fraction));
        setProgress(mMin + Math.round(fraction * (mMax - mMin)), true);
    }
}
