package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.tortato.s1.NetData;

/**
 * A knob. Its face turns from -135 to 135 degrees over the scale of the refurbish variant that last
 * showed a value; dragging around its centre sets the value that its tag names in NetData.
 */
public class RotatView extends View {

    /** The largest value of refurbish, refurbish1, ... refurbish5. */
    private static final int[] SCALES = {100, 60, 20, 30, 10, 50};

    private Bitmap face;
    private int value;
    private int scale = SCALES[0];
    protected int step = 1;

    public RotatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotatDrawableResource(int id) {
        face = BitmapFactory.decodeResource(getResources(), id);
        invalidate();
    }

    public void refurbish(int v) {
        show(v, SCALES[0]);
    }

    public void refurbish1(int v) {
        show(v, SCALES[1]);
    }

    public void refurbish2(int v) {
        show(v, SCALES[2]);
    }

    public void refurbish3(int v) {
        show(v, SCALES[3]);
    }

    public void refurbish4(int v) {
        show(v, SCALES[4]);
    }

    public void refurbish5(int v) {
        show(v, SCALES[5]);
    }

    protected void show(int v, int max) {
        scale = max;
        value = Math.max(0, Math.min(max, v));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (face == null) {
            return;
        }
        float x = getWidth() / 2f, y = getHeight() / 2f, r = Math.min(x, y);
        canvas.rotate(-135 + 270f * value / scale, x, y);
        canvas.drawBitmap(face, null, new RectF(x - r, y - r, x + r, y + r), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Angle of the touch from the top of the knob, clockwise.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        int v = (int) Math.round((Math.max(-135, Math.min(135, angle)) + 135) / 270 * scale / step) * step;
        if (v != value) {
            value = v;
            invalidate();
            int[] target = target();
            if (target != null) {
                NetData.put(target[0], target[1], v);
            }
        }
        return true;
    }

    /** The row and column (see NetData) of the value that the tag names, or null for none. */
    private int[] target() {
        if (!(getTag() instanceof Integer)) {
            return null;
        }
        int tag = (Integer) getTag();
        switch (tag) {
            case 1001:
                return new int[]{0, 0};
            case 1002:
            case 2001:
                return new int[]{1, 0};
            case 1003:
            case 3001:
                return new int[]{2, 0};
            case 1004:
            case 4001:
                return new int[]{3, 0};
            case 2002:
                return new int[]{1, 1};
            case 3002:
                return new int[]{2, 1};
            case 4002:
                return new int[]{3, 1};
            case 2003:
                return new int[]{1, 3};
            case 2004:
                return new int[]{1, 4};
            case 2005:
            case 2006:
            case 2007:
                // b level, tone and gain of modulation 1 (columns 13-15) or 2 (columns 16-18).
                int modulation = NetData.guitar_b_modulation;
                return modulation == 1 || modulation == 2 ? new int[]{1, 10 + 3 * modulation + tag - 2005} : null;
            default:
                return tag > 5000 && tag <= 5006 ? new int[]{4, tag - 5000} : null;
        }
    }
}
