/*
 * Holds the labels and one centred Paint, both read directly by WheelView when it draws.
 */
package widget;

import android.content.Context;
import android.graphics.Paint;

/** The labels of a WheelView and how they are written. */
public class ArrayWheelAdapter {

    final String[] items;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public ArrayWheelAdapter(Context context, String[] items) {
        this.items = items;
        // With scaledDensity, setTextSize takes sp, so text follows the user's font scale.
        density = context.getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextSize(int size) {
        paint.setTextSize(size * density);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }
}
