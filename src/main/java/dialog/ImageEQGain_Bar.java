/*
 * Draws a vertical EQ gain bar, a grey track with an orange fill up to the gain, and sets the gain
 * from touches. setGain only redraws; a touch that changes the gain also stores it in NetData, at
 * the row and column derived from the view's id name.
 */
package dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.tortato.s1.NetData;

/**
 * A vertical EQ gain bar, 0 at the bottom to MAX at the top. Dragging sets the gain of the NetData
 * value that its view id names: guitar_eqN, mic_eqN or aux_eqN.
 */
public class ImageEQGain_Bar extends View {

    private static final int MAX = 24;

    private int gain;
    private final Paint paint = new Paint();

    public ImageEQGain_Bar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGain(int gain) {
        this.gain = gain;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f, w = getWidth() / 4f, h = getHeight();
        paint.setColor(0xFFBDBDBD);
        canvas.drawRect(x - w / 2, 0, x + w / 2, h, paint);
        paint.setColor(0xFFFF8F00);
        // The fill top is h at gain 0 and 0 at MAX; gains above MAX draw full.
        canvas.drawRect(x - w, h * (1 - Math.min(gain, MAX) / (float) MAX), x + w, h, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch height is clamped to the view, so 25% from the top gives round(0.75 * 24) =
        // 18.
        int v = Math.round((1 - Math.max(0, Math.min(1, event.getY() / getHeight()))) * MAX);
        if (v != gain) {
            gain = v;
            invalidate();
            String name = getResources().getResourceEntryName(getId());
            // The id name must end in a digit, the EQ number 1 to 7.
            int n = name.charAt(name.length() - 1) - '0';
            // Any name not starting with guitar or mic is taken as aux, row 3.
            int row = name.startsWith("guitar") ? 1 : name.startsWith("mic") ? 2 : 3;
            // EQ 1 goes to column 5 for guitar and column 2 for mic and aux, the positions of the
            // eq1 fields.
            NetData.put(row, n + (row == 1 ? 4 : 1), v);
        }
        // Every event, not only moves, sets the gain, and consuming it keeps the drag coming.
        return true;
    }
}
