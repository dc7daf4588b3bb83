package cn.com.tortato.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amp.Amplifier;
import amp.StartApp;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as StartApp does, with the stand-in amplifier on, and acts as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected Amplifier amp;
    protected ActivityController<HomeActivity> home;

    @Before
    public void startApp() throws Exception {
        // NetData's statics outlive a test in Robolectric's sandbox: each run starts from defaults.
        for (Field field : NetData.class.getFields()) {
            Object value = field.get(null);
            if (value instanceof int[][]) {
                field.set(null, new int[((int[][]) value).length][((int[][]) value)[0].length]);
            } else if (value instanceof int[]) {
                field.set(null, new int[((int[]) value).length]);
            } else if (!field.getType().isPrimitive()) {
                field.set(null, null);
            } else if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else if (field.getType() == float.class) {
                field.setFloat(null, 0);
            } else {
                field.setInt(null, 0);
            }
        }
        amp = new Amplifier(RuntimeEnvironment.getApplication());
        amp.switchOn();
        home = StartApp.launch();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Connect, pick the first device listed, and wait until Connecting has closed. */
    void connect() {
        click(home.get(), R.id.homeConnect);
        idle(1100);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview_device);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(5000);
    }

    /** Drags a knob to where value stands on a scale of max. */
    static void turn(View knob, int value, int max) {
        double angle = Math.toRadians(-135 + 270.0 * value / max);
        touch(knob, MotionEvent.ACTION_MOVE, knob.getWidth() / 2f + 10 * (float) Math.sin(angle),
                knob.getHeight() / 2f - 10 * (float) Math.cos(angle));
    }

    /** Drags an EQ bar to a gain of 0 to 24. */
    static void slide(View bar, int gain) {
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, bar.getHeight() * (1 - gain / 24f));
    }

    /** Drags a wheel up by steps labels. */
    static void roll(View wheel, int steps) {
        for (int i = 0; i < steps; i++) {
            touch(wheel, MotionEvent.ACTION_DOWN, 5, 60);
            touch(wheel, MotionEvent.ACTION_UP, 5, 20);
        }
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Presses a home button and starts the screen that it asks for, as the platform would. */
    <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
        click(home.get(), button);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        home.pause();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Presses a screen's Back button; the screen finishes and goes, and home comes back. */
    void back(ActivityController<? extends Activity> screen) {
        click(screen.get(), R.id.backHome);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        home.resume();
    }
}
