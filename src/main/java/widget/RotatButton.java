package widget;

import android.content.Context;
import android.util.AttributeSet;

/** The mode knob: sixteen positions, modes 0 to 15. */
public class RotatButton extends RotatView {

    public RotatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the face; a drag moves the mode in multiples of step. */
    public void setRotatDrawableResource(int id, int step) {
        setRotatDrawableResource(id);
        this.step = step;
    }

    @Override
    public void refurbish(int mode) {
        show(mode, 15);
    }
}
