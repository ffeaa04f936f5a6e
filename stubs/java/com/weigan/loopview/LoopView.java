/*
 * Stand-in for the com.weigan:loopview library, which no package registry serves. Written from
 * this app's callers only, so it has just the members they use.
 */
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items that wraps around at both ends. The selected item is drawn in the
 * centre between two divider lines, its neighbours above and below. A drag moves the selection by
 * whole items and a tap above or below the centre steps by one; each such change is reported to
 * the listener. The position setters called from code do not notify it.
 */
public class LoopView extends View {

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private final int touchSlop;
    private List<String> items = new ArrayList<>();
    private int selected;
    private OnItemSelectedListener listener;
    private float downY;
    /** Distance of the drag in progress, drawn live; 0 when no finger is down. */
    private float dragY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        centerPaint.setTextSize(textSize);
        outerPaint.setTextSize(textSize * 0.8f);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setColor(Color.GRAY);
        dividerPaint.setColor(Color.GRAY);
        dividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        selected = wrap(selected);
        requestLayout();
        invalidate();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCenterTextColor(int color) {
        centerPaint.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    /** Selects the item at position without notifying the listener. */
    public void setInitPosition(int position) {
        selected = wrap(position);
        invalidate();
    }

    /** Same as {@link #setInitPosition(int)}. */
    public void setCurrentPosition(int position) {
        setInitPosition(position);
    }

    public int getSelectedItem() {
        return selected;
    }

    private float itemHeight() {
        return centerPaint.getTextSize() * 2;
    }

    private int wrap(int index) {
        int n = items.size();
        return n == 0 ? index : ((index % n) + n) % n;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String item : items) {
            widest = Math.max(widest, centerPaint.measureText(item));
        }
        int width = (int) (widest + itemHeight() * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight() * 5) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, dividerPaint);
        if (items.isEmpty()) {
            return;
        }
        // Whole items already dragged shift the indexes; the remainder shifts the drawing.
        int shift = Math.round(dragY / itemHeight);
        float rest = dragY - shift * itemHeight;
        int half = (int) (getHeight() / itemHeight / 2) + 1;
        for (int k = -half; k <= half; k++) {
            Paint paint = k == 0 ? centerPaint : outerPaint;
            float y = centerY + k * itemHeight + rest - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(items.get(wrap(selected - shift + k)), centerX, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragY = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragY = event.getY() - downY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = event.getY() - downY;
                int step;
                if (Math.abs(dy) > touchSlop) {
                    // Dragging down brings the previous items into the centre.
                    step = -Math.round(dy / itemHeight());
                } else {
                    float fromCenter = event.getY() - getHeight() / 2f;
                    step = Math.abs(fromCenter) < itemHeight() / 2 ? 0 : (fromCenter < 0 ? -1 : 1);
                }
                dragY = 0;
                if (step != 0 && !items.isEmpty()) {
                    selected = wrap(selected + step);
                    if (listener != null) {
                        listener.onItemSelected(selected);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragY = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
