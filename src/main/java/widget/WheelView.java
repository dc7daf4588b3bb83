/*
 * Draws the current label with the labels before and after it, and changes it on drags; each
 * change is passed to the listeners. setViewAdapter must run before drawing or setCurrentItem,
 * both of which read the adapter.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A wheel of labels: the current one between its neighbours; a vertical drag moves one label on. */
public class WheelView extends View {

    private ArrayWheelAdapter adapter;
    private int current;
    private float downY;
    private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(ArrayWheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    /** Moves to an item of the adapter, telling the listeners; other indexes are ignored. */
    public void setCurrentItem(int index) {
        // Listeners hear only real changes; an out-of-range index, including a drag past either
        // end, does nothing.
        if (index == current || index < 0 || index >= adapter.items.length) {
            return;
        }
        int old = current;
        // Updated before the listeners run, so they see the new item.
        current = index;
        invalidate();
        for (OnWheelChangedListener listener : listeners) {
            listener.onChanged(this, old, index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dy = event.getY() - downY;
            // A drag under 10 px is ignored; dragging up (dy < 0) moves to the next label.
            if (Math.abs(dy) > 10) {
                setCurrentItem(dy < 0 ? current + 1 : current - 1);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lines are 1.5 text sizes apart; the third of a text size lowers the baseline to roughly
        // centre the middle label.
        float line = adapter.paint.getTextSize() * 1.5f, y = getHeight() / 2f + adapter.paint.getTextSize() / 3;
        for (int i = -1; i <= 1; i++) {
            if (current + i >= 0 && current + i < adapter.items.length) {
                adapter.paint.setAlpha(i == 0 ? 255 : 90);
                canvas.drawText(adapter.items[current + i], getWidth() / 2f, y + i * line, adapter.paint);
            }
        }
        // Reset because the paint belongs to the adapter and is reused on the next draw.
        adapter.paint.setAlpha(255);
    }
}
