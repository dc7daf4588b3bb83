/*
 * Home screen behaviour: the delayed panels, the four knobs, and Save and Load of presets. Each
 * test turns knobs or presses buttons, idles the main looper, then reads the amplifier's state or
 * presets through `Amplifier.offset` rows and columns.
 */
package cn.com.tortato.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amp.Amplifier;
import android.view.View;

import org.junit.Test;

/** The home screen: its panels, knobs, mode, Save and Load. */
public class HomeScreenTest extends AppRun {

    @Test
    public void panelsAppearAfterTheDelay() {
        // Panels start invisible and only after the roughly two-second delay become visible with a
        // real height.
        View mode = home.get().findViewById(R.id.mode_height);
        assertEquals(View.INVISIBLE, mode.getVisibility());
        idle(2100);
        for (int id : new int[]{R.id.mode_height, R.id.guitar_height, R.id.mic_height, R.id.aux_height, R.id.effect_height}) {
            assertEquals(View.VISIBLE, home.get().findViewById(id).getVisibility());
        }
        assertTrue(mode.getHeight() > 0);
    }

    @Test
    public void homeKnobsSendTheirVolumes() {
        connect();
        // Guitar, mic and aux volumes each go to column 0 of rows 1, 2 and 3 of the amplifier
        // state.
        turn(home.get().findViewById(R.id.guitarview), 70, 100);
        turn(home.get().findViewById(R.id.micView), 20, 100);
        turn(home.get().findViewById(R.id.auxView), 90, 100);
        idle(200);
        assertEquals(70, amp.value(1, 0));
        assertEquals(20, amp.value(2, 0));
        assertEquals(90, amp.value(3, 0));
    }

    @Test
    public void modeKnobSendsTheMode() {
        connect();
        turn(home.get().findViewById(R.id.modeView), 9, 15);
        idle(100);
        // The mode goes in a row 0, column 0 frame, which sets `amp.mode` rather than a state
        // byte.
        assertEquals(9, NetData.tcMode);
        assertEquals(9, amp.mode);
    }

    @Test
    public void saveStoresThePresetOfModesFromEight() {
        amp.set(1, 0, 40);
        connect();
        turn(home.get().findViewById(R.id.modeView), 3, 15);
        // At mode 3 the save leaves no preset, while at mode 9 a copy of the whole state is stored
        // under key 9.
        click(home.get(), R.id.homeSave);
        idle(2200);
        assertTrue(amp.presets.isEmpty());

        turn(home.get().findViewById(R.id.modeView), 9, 15);
        click(home.get(), R.id.homeSave);
        idle(2200);
        // offset(1, 0) is byte 6, the guitar volume seeded as 40 before saving.
        assertEquals(40, amp.presets.get(9)[Amplifier.offset(1, 0)]);
    }

    @Test
    public void loadBringsThePresetBack() {
        amp.set(1, 0, 40);
        connect();
        turn(home.get().findViewById(R.id.modeView), 9, 15);
        click(home.get(), R.id.homeSave);
        idle(2200);
        turn(home.get().findViewById(R.id.guitarview), 80, 100);
        idle(100);
        assertEquals(80, amp.value(1, 0));

        // Load copies preset 9 back over the state, undoing the turn to 80, and the app's
        // guitar_volume follows to 40.
        click(home.get(), R.id.homeLoad);
        idle(2200);
        assertEquals(40, amp.value(1, 0));
        assertEquals(40, NetData.guitar_volume);
    }
}
