package widget;

public interface OnWheelChangedListener {
    /** Called when the wheel's current item changes. */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
