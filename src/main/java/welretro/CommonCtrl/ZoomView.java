/*
 * Draws a touch-adjustable progress bar whose direction follows its measured shape: taller than
 * wide fills from bottom to top, otherwise from left to right. onMeasure stores the size and
 * rebuilds both gradients. onDraw reads the size, progress, max, bar type and inverse flag, and
 * paints either a rounded solid bar or a row of MAXMARKS growing marks. onTouchEvent maps a touch
 * position back to a value. Touch changes and the public setter both go through the private
 * setProgress, which clamps, repaints and notifies the listener.
 */
package welretro.CommonCtrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomView extends View
{
    /**
     * Number of marks in a full VOLUMEBAR; it also splits the bar's length and the marks' growth
     * into equal steps.
     */
    private static final float  MAXMARKS        = (float)20.0;
    public static final int     SOLIDBAR        = 0;
    public static final int     VOLUMEBAR       = 1;

    /**
     * Width used until onMeasure replaces it with the real one.
     */
    private static final int    WIDTH           = 10;
    private static final int    REMAIN          = Color.argb(128, 49, 49, 49);
    private static final int    PROCEED         = Color.argb(128, 22, 237, 72);

    /**
     * Set only by onMeasure; mWidth < mHeight picks the vertical layout in onDraw, onTouchEvent
     * and UpdateGradient, so all three agree on orientation.
     */
    private int                 mHeight;
    private int                 mWidth          = WIDTH;
    private int                 mTypeBar        = SOLIDBAR;
    /**
     * Read only by the VOLUMEBAR drawing: true anchors the marks to the right edge when vertical
     * and to the bottom edge when horizontal, false to the left or top edge.
     */
    private boolean             m_bInverse      = true;
    /**
     * Kept within 0..mMax by setProgress and setMax.
     */
    private int                 mProgress       = 0;
    private int                 mMax            = 100;
    private int                 mProceedColor   = PROCEED;
    private int                 mRemainColor    = REMAIN;
    private OnZoomViewValueChanged m_iValueChanged = null;

    private Paint               m_cPaint        = new Paint();
    /**
     * Shaders for the filled and unfilled parts, rebuilt whenever the size or a color changes.
     */
    private LinearGradient      m_cGradientProceed;
    private LinearGradient      m_cGradientRemain;

    public ZoomView(Context context)
    {
        super(context);
        // One-pixel gradients give the paint a shader until onMeasure lets UpdateGradient build
        // ones sized to the view.
        m_cGradientProceed      = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
        m_cGradientRemain       = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
        m_cPaint.setStyle(Paint.Style.FILL);
    }

    public ZoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_cGradientProceed      = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
        m_cGradientRemain       = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
        m_cPaint.setStyle(Paint.Style.FILL);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        m_cGradientProceed      = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
        m_cGradientRemain       = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
        m_cPaint.setStyle(Paint.Style.FILL);
    }

    public boolean getInverse()
    {
        return m_bInverse;
    }

    public synchronized void setInverse(boolean bInverse)
    {
        if (m_bInverse != bInverse)
        {
            m_bInverse = bInverse;
            invalidate();
        }
    }

    public int getBarType()
    {
        return mTypeBar;
    }

    public synchronized void setBarType(int nBarType)
    {
        if (mTypeBar != nBarType)
        {
            mTypeBar = nBarType;
            invalidate();
        }
    }

    public int getProceedColor()
    {
        return mProceedColor;
    }

    /**
     * Rebuilds both shaders from the last measured size, so the new color shows on the next draw.
     */
    public synchronized void setProceedColor(int nColor)
    {
        mProceedColor = nColor;
        UpdateGradient();
        invalidate();
    }

    public int getRemainColor()
    {
        return mRemainColor;
    }

    public synchronized void setRemainColor(int nColor)
    {
        mRemainColor = nColor;
        UpdateGradient();
        invalidate();
    }

    public void setOnZoomViewValueChanged(OnZoomViewValueChanged iListener)
    {
        m_iValueChanged = iListener;
    }

    /**
     * Called after every private setProgress call, even when the value did not change; bFromUser
     * is true only for touches.
     */
    public interface OnZoomViewValueChanged
    {
        void onValueChanged(boolean bFromUser);
    }

    public synchronized int getProgress()
    {
        return mProgress;
    }

    public synchronized void setProgress(int progress)
    {
        setProgress(progress, false);
    }

    private synchronized void setProgress(int progress, boolean bFromUser)
    {
        // Clamps first, e.g. 130 with mMax 100 becomes 100, so the fractions in onDraw stay within
        // 0..1.
        if (progress < 0)
            progress = 0;
        if (progress > mMax)
            progress = mMax;

        if (progress != mProgress)
        {
            mProgress = progress;
            refreshProgress();
        }

        // Runs even when nothing changed, so a touch on the current value still reports.
        if (m_iValueChanged != null)
            m_iValueChanged.onValueChanged(bFromUser);
    }

    /**
     * Does not range-check max; it only lowers mProgress if it now exceeds max, and repaints even
     * when nothing changed.
     */
    public synchronized void setMax(int max)
    {
        mMax = max;
        if (mProgress > mMax)
            mProgress = mMax;
        refreshProgress();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Each branch paints the unfilled part with this shader first, then switches to the
        // proceed shader.
        m_cPaint.setShader(m_cGradientRemain);
        Path cClipPath = new Path();
        if (mWidth < mHeight)
        {
            if (mTypeBar == SOLIDBAR)
            {
                // Bar thickness is 75% of the width, offset by a quarter of that; mWidth 40 gives
                // fWidth 30 spanning x 7.5..37.5.
                float fWidth = (float)0.75 * mWidth;
                RectF rcAll = new RectF((float)0.25 * fWidth, 0, (float)0.25 * fWidth + fWidth, mHeight);
                // A radius of half the thickness makes both ends semicircles; clipping to this
                // path rounds the two plain rectangles drawn next.
                float fRadius = rcAll.width() / (float)2.0;
                cClipPath.addRoundRect(rcAll, new float[] {fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius}, Path.Direction.CW);
                canvas.clipPath(cClipPath);

                // Fill grows up from the bottom: progress 25 of 100 on height 200 gives 50, so the
                // remain rectangle covers y 0..150 and the proceed one 150..200.
                float proceedHeight = (float) mProgress / mMax * mHeight;
                canvas.drawRect((float)0.25 * fWidth, 0, (float)0.25 * fWidth + fWidth, mHeight - proceedHeight, m_cPaint);

                m_cPaint.setShader(m_cGradientProceed);
                canvas.drawRect((float)0.25 * fWidth, mHeight - proceedHeight, (float)0.25 * fWidth + fWidth, mHeight, m_cPaint);
            }

            if (mTypeBar == VOLUMEBAR)
            {
                // Each mark is half a step tall, so marks and gaps alternate equally; widths start
                // at a quarter of mWidth and widen by fDeltaWidth per mark.
                float fHeightRect = mHeight * (float)0.5 / MAXMARKS;
                float fY = mHeight;
                float fDeltaY = mHeight / MAXMARKS;
                float fWidth = mWidth * (float)0.25;
                float fDeltaWidth = (mWidth - fWidth) / MAXMARKS;
                // Rounds to the nearest whole mark: progress 37 of 100 gives 0.5 + 7.4 = 7.9, so 7
                // marks.
                int nEnd = (int)((float)0.5 +  MAXMARKS * mProgress / mMax);

                m_cPaint.setShader(m_cGradientRemain);
                Path cPath = new Path();
                RectF rcRound = new RectF();
                rcRound.bottom = mHeight;
                // Equals the top of the last mark drawn, because fDeltaY is twice fHeightRect.
                rcRound.top = rcRound.bottom - nEnd * fDeltaY + fHeightRect;
                // The remain trapezoid's top edge is nEnd steps wider than its base; it sits
                // against the right edge when inverse and the left edge otherwise.
                if (m_bInverse)
                {
                    rcRound.right = mWidth;
                    rcRound.left = rcRound.right - (nEnd * fDeltaWidth + fWidth);
                }
                else
                {
                    rcRound.left = 0;
                    rcRound.right = nEnd * fDeltaWidth +  fWidth;
                }
                if (m_bInverse)
                {
                    cPath.moveTo(mWidth - fWidth, mHeight);
                    cPath.lineTo(rcRound.right, mHeight);
                }
                else
                {
                    cPath.moveTo(rcRound.left, mHeight);
                    cPath.lineTo(fWidth, mHeight);
                }
                cPath.lineTo(rcRound.right, rcRound.top);
                cPath.lineTo(rcRound.left, rcRound.top);
                if (m_bInverse)
                    cPath.lineTo(mWidth - fWidth, mHeight);
                else
                    cPath.lineTo(rcRound.left, mHeight);
                canvas.drawPath(cPath, m_cPaint);

                m_cPaint.setShader(m_cGradientProceed);
                // Marks go from the bottom up and reuse rcRound, relying on right (inverse) or
                // left (otherwise) still holding the edge set for the trapezoid.
                for (int n = 0; n < nEnd; ++n)
                {
                    rcRound.bottom = fY;
                    rcRound.top = fY - fHeightRect;
                    if (m_bInverse)
                        rcRound.left = rcRound.right - fWidth;
                    else
                        rcRound.right = fWidth;
                    canvas.drawRoundRect(rcRound, 3, 3, m_cPaint);
                    fWidth += fDeltaWidth;
                    fY -= fDeltaY;
                }
            }
        }
        else
        {
            if (mTypeBar == SOLIDBAR)
            {
                // Horizontal counterpart: thickness is 75% of the height, offset by a quarter of
                // that, filled from the left.
                float fHeight = (float)0.75 * mHeight;
                RectF rcAll = new RectF(0, (float)0.25 * fHeight, mWidth, (float)0.25 * fHeight + fHeight);
                float fRadius = rcAll.height() / (float)2.0;
                cClipPath.addRoundRect(rcAll, new float[] {fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius}, Path.Direction.CW);
                canvas.clipPath(cClipPath);

                // Progress 40 of 100 on width 300 gives a proceed span of 0..120 and a remain span
                // of 120..300.
                float proceedWidth = (float) mProgress / mMax * mWidth;
                canvas.drawRect(proceedWidth, (float)0.25 * fHeight, mWidth, (float)0.25 * fHeight + fHeight, m_cPaint);

                m_cPaint.setShader(m_cGradientProceed);
                canvas.drawRect(0, (float)0.25 * fHeight, proceedWidth, (float)0.25 * fHeight + fHeight, m_cPaint);
            }

            if (mTypeBar == VOLUMEBAR)
            {
                // Marks run left to right, each half a step wide; they start at a quarter of the
                // height and grow by fDeltaHeight each.
                float fWidthRect = mWidth * (float)0.5 / MAXMARKS;
                float fX = 0;
                float fDeltaX = mWidth / MAXMARKS;
                float fHeight = mHeight * (float)0.25;
                float fDeltaHeight = (mHeight - fHeight) / MAXMARKS;
                int nEnd = (int)((float)0.5 +  MAXMARKS * mProgress / mMax);

                m_cPaint.setShader(m_cGradientRemain);
                Path cPath = new Path();
                RectF rcRound = new RectF();
                rcRound.left = 0;
                // Right edge of the last mark: mark nEnd-1 starts at (nEnd-1)*fDeltaX and is half
                // a step wide.
                rcRound.right = nEnd * fDeltaX - fWidthRect;
                // Inverse grows the trapezoid and marks upward from the bottom edge; otherwise
                // they hang down from the top.
                if (m_bInverse)
                {
                    rcRound.bottom = mHeight;
                    rcRound.top = rcRound.bottom - (nEnd * fDeltaHeight + fHeight);
                }
                else
                {
                    rcRound.top = 0;
                    rcRound.bottom = rcRound.top + fHeight + nEnd * fDeltaHeight;
                }
                if (m_bInverse)
                {
                    cPath.moveTo(rcRound.left, rcRound.bottom - fHeight);
                    cPath.lineTo(rcRound.left, rcRound.bottom);
                }
                else
                {
                    cPath.moveTo(rcRound.left, rcRound.top);
                    cPath.lineTo(rcRound.left, rcRound.top + fHeight);
                }
                cPath.lineTo(rcRound.right, rcRound.bottom);
                cPath.lineTo(rcRound.right, rcRound.top);
                if (m_bInverse)
                    cPath.lineTo(rcRound.left, rcRound.bottom - fHeight);
                else
                    cPath.lineTo(rcRound.left, rcRound.top);
                canvas.drawPath(cPath, m_cPaint);

                m_cPaint.setShader(m_cGradientProceed);
                // The loop keeps bottom (inverse) or top (otherwise) from the trapezoid rectangle
                // and moves only the other three edges.
                for (int n = 0; n < nEnd; ++n)
                {
                    rcRound.left = fX;
                    rcRound.right = rcRound.left + fWidthRect;
                    if (m_bInverse)
                        rcRound.top = rcRound.bottom - fHeight;
                    else
                        rcRound.bottom = fHeight;
                    canvas.drawRoundRect(rcRound, 3, 3, m_cPaint);
                    fHeight += fDeltaHeight;
                    fX += fDeltaX;
                }
            }
        }
     }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the spec sizes whatever their mode; this must run before onDraw, which reads these
        // fields.
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Gradients depend on the size, so they are rebuilt on every measure.
        UpdateGradient();
        setMeasuredDimension(mWidth, mHeight);
    }

    private synchronized void refreshProgress()
    {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // -1 means no value while the view has no size yet.
        int nValue = -1;

        if (mWidth < mHeight)
        {
            // Vertical: the top maps to mMax and the bottom to 0; height 200, y 50 and max 100
            // give 100*150/200 + 0.5 = 75.5, truncated to 75.
            if (getHeight() > 0)
                nValue = (int)(mMax * (getHeight() - event.getY()) / getHeight() + (float)0.5);
        }
        else
        {
            // Horizontal: left maps to 0 and right to mMax, rounded the same way.
            if (getWidth() > 0)
                nValue = (int)(mMax * event.getX() / getWidth() + (float)0.5);
        }
        // Touches beyond either end give values outside 0..mMax and are ignored rather than
        // clamped.
        if (nValue >= 0 && nValue <= mMax)
            setProgress(nValue, true);
        // Consuming every event keeps later move events coming, so dragging keeps updating the
        // progress.
        return true;
    }

    private void UpdateGradient()
    {
        // The edge color keeps the hue at a quarter of the alpha: the default PROCEED alpha of 128
        // becomes 32.
        int clrMinProceed = Color.argb(Color.alpha(mProceedColor) / 4, Color.red(mProceedColor), Color.green(mProceedColor), Color.blue(mProceedColor));
        int clrMinRemain = Color.argb(Color.alpha(mRemainColor) / 4, Color.red(mRemainColor), Color.green(mRemainColor), Color.blue(mRemainColor));

        // The gradient runs across the bar's thickness, faint at both sides and full in the
        // middle, so vertical bars shade along x and horizontal ones along y.
        if (mWidth < mHeight)
        {
            m_cGradientProceed = new LinearGradient(0, 0, mWidth, 0, new int[] {clrMinProceed, mProceedColor, clrMinProceed}, null, Shader.TileMode.REPEAT);
            m_cGradientRemain = new LinearGradient(0, 0, mWidth, 0, new int[] {clrMinRemain, mRemainColor, clrMinRemain}, null, Shader.TileMode.REPEAT);
        }
        else
        {
            m_cGradientProceed = new LinearGradient(0, 0, 0, mHeight, new int[] {clrMinProceed, mProceedColor, clrMinProceed}, null, Shader.TileMode.REPEAT);
            m_cGradientRemain = new LinearGradient(0, 0, 0, mHeight, new int[] {clrMinRemain, mRemainColor, clrMinRemain}, null, Shader.TileMode.REPEAT);
        }
    }
}
