/*
 * Tests for the guitar, mic, aux, effect and tuner screens, each opened from home after
 * connecting. Screen tests seed a value in `amp`, check the first display, drive wheels, sliders,
 * knobs and toggles, idle, then compare the amplifier state by row: 1 guitar, 2 mic, 3 aux, 4
 * effect. The tuner test replaces the microphone with a generated sine wave through
 * ShadowAudioRecord and waits for the shown note.
 */
package cn.com.tortato.s1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** The guitar, mic, aux, effect and tuner screens, opened from home while connected. */
public class ScreensTest extends AppRun {

    /**
     * Text of a TextView on the given screen.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Resource id a button's background was created from, telling the on and off drawables apart.
     */
    private static int background(Activity screen, int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void guitarScreenShowsAndSendsItsValues() {
        // Column 2 seeded as 1 shows "Null" until the amplifier wheel is rolled; rolling 3 then
        // sends 4.
        amp.set(1, 2, 1);
        connect();
        ActivityController<GuitarActivity> guitarScreen = open(R.id.homeGuitarButton, GuitarActivity.class);
        GuitarActivity guitar = guitarScreen.get();
        assertEquals("Null", text(guitar, R.id.guitar_amp_text));
        assertEquals("Null", text(guitar, R.id.guitar_rate_text));

        roll(guitar.findViewById(R.id.guitar_amplifier), 3);
        roll(guitar.findViewById(R.id.guitar_modulation), 2);
        slide(guitar.findViewById(R.id.guitar_eq3), 18);
        turn(guitar.findViewById(R.id.guitar_rate2), 12, 30);
        turn(guitar.findViewById(R.id.guitar_tone), 5, 100);
        idle(300);
        assertEquals("GAIN", text(guitar, R.id.guitar_amp_text));
        assertEquals("Rate E.Level Depth", text(guitar, R.id.guitar_rate_text) + " "
                + text(guitar, R.id.guitar_res_text) + " " + text(guitar, R.id.guitar_depth_text));
        assertEquals(4, amp.value(1, 2));
        // Column 12 maps past the gap in row 1: offset gives 14 + 12 = 26, so bytes 18 to 25 are
        // skipped.
        assertEquals(2, amp.value(1, 12));
        assertEquals(18, amp.value(1, 7));
        assertEquals(12, NetData.guitar_b_level1);
        assertEquals(12, amp.value(1, 16));
        assertEquals(0, amp.value(1, 13));
        back(guitarScreen);

        // A fresh guitar screen shows the earlier choices, so they are kept after going back.
        ActivityController<GuitarActivity> againScreen = open(R.id.homeGuitarButton, GuitarActivity.class);
        GuitarActivity again = againScreen.get();
        assertEquals("GAIN", text(again, R.id.guitar_amp_text));
        assertEquals("E.Level", text(again, R.id.guitar_res_text));
    }

    @Test
    public void micScreenShowsAndSendsItsValues() {
        amp.set(2, 1, 25);
        connect();
        ActivityController<MicActivity> micScreen = open(R.id.homeMicButton, MicActivity.class);
        MicActivity mic = micScreen.get();
        // Antifeedback starts off; one click turns it on and sends 1 in column 9, while the seeded
        // 25 in column 1 stays untouched.
        assertEquals(R.drawable.aux_off, background(mic, R.id.mic_antifeedback));
        click(mic, R.id.mic_antifeedback);
        slide(mic.findViewById(R.id.mic_eq2), 6);
        turn(mic.findViewById(R.id.mic_master), 60, 100);
        idle(200);
        assertEquals(R.drawable.aux_on, background(mic, R.id.mic_antifeedback));
        assertEquals(1, amp.value(2, 9));
        assertEquals(6, amp.value(2, 3));
        assertEquals(60, amp.value(2, 0));
        assertEquals(25, amp.value(2, 1));
        back(micScreen);
    }

    @Test
    public void auxScreenShowsAndSendsItsValues() {
        amp.set(3, 9, 1);
        connect();
        ActivityController<AuxActivity> auxScreen = open(R.id.homeAuxButton, AuxActivity.class);
        AuxActivity aux = auxScreen.get();
        // Column 9 seeded as 1 shows dynamic on and 3D off; each click flips one of them.
        assertEquals(R.drawable.aux_on, background(aux, R.id.aux_dynamic));
        assertEquals(R.drawable.aux_off, background(aux, R.id.aux_3d));
        click(aux, R.id.aux_dynamic);
        click(aux, R.id.aux_3d);
        turn(aux.findViewById(R.id.aux_master), 30, 100);
        turn(aux.findViewById(R.id.aux_effect), 50, 100);
        slide(aux.findViewById(R.id.aux_eq7), 20);
        idle(300);
        assertEquals(R.drawable.aux_off, background(aux, R.id.aux_dynamic));
        assertEquals(R.drawable.aux_on, background(aux, R.id.aux_3d));
        assertEquals(0, amp.value(3, 9));
        assertEquals(1, amp.value(3, 10));
        assertEquals(30, amp.value(3, 0));
        assertEquals(50, amp.value(3, 1));
        assertEquals(20, amp.value(3, 8));
        back(auxScreen);
    }

    @Test
    public void effectScreenSendsItsWheelAndKnobs() {
        amp.set(4, 0, 1);
        connect();
        ActivityController<EffectActivity> effectScreen = open(R.id.homeEffectButton, EffectActivity.class);
        EffectActivity effect = effectScreen.get();
        // The effect mode seeded as 1 becomes 2 after one roll.
        roll(effect.findViewById(R.id.effect_mode), 1);
        int[] knobs = {R.id.effect_r_level, R.id.effect_r_tone, R.id.effect_r_time, R.id.effect_d_level,
                R.id.effect_f_back, R.id.effect_d_time};
        // Knob i sends 10 * (i + 1) to column i + 1, e.g. r_level 10 in column 1 up to d_time 60
        // in column 6.
        for (int i = 0; i < 6; i++) {
            turn(effect.findViewById(knobs[i]), 10 * (i + 1), 100);
        }
        idle(300);
        assertEquals(2, amp.value(4, 0));
        for (int i = 0; i < 6; i++) {
            assertEquals(10 * (i + 1), amp.value(4, i + 1));
        }
        back(effectScreen);
    }

    /**
     * Written by the test thread and read inside readInShortArray; volatile makes each new value
     * visible to the thread doing the reading.
     */
    private volatile double tone;

    /**
     * Polls up to 200 times at 30 ms, about six seconds, idling the main looper so posted UI
     * updates get applied, then asserts the note.
     */
    private void awaitNote(Tuner tuner, String note) throws InterruptedException {
        for (int i = 0; i < 200 && !note.equals(text(tuner, R.id.tuner_note)); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(note, text(tuner, R.id.tuner_note));
    }

    @Test
    public void tunerShowsTheNoteOfTheMicrophone() throws Exception {
        shadowOf(home.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Generates a sine of amplitude 8000 at `tone` Hz for a 44100 Hz sample rate; `n` runs on
        // across reads so the phase stays continuous.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * tone * n / 44100));
                }
                try {
                    // Paces reads at about 10 ms each instead of returning audio as fast as it is
                    // asked for.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // 110 Hz is exactly A, so 0 cents; the shown Hz must be within 0.5 of it.
        tone = 110;
        ActivityController<Tuner> tunerScreen = open(R.id.homeTunre, Tuner.class);
        Tuner tuner = tunerScreen.get();
        awaitNote(tuner, "A");
        assertEquals("0 cents", text(tuner, R.id.tuner_cents));
        assertEquals(110, Double.parseDouble(text(tuner, R.id.tuner_hz).split(" ")[0]), 0.5);
        tone = 196;
        awaitNote(tuner, "G");
        // 84 Hz is nearest E at about 82.41 Hz: 1200 × log2(84 / 82.41) ≈ 33 cents sharp.
        tone = 84;
        awaitNote(tuner, "E");
        assertEquals("33 cents sharp", text(tuner, R.id.tuner_cents));
        // A zero tone yields all-zero samples, which should show "-" for no note.
        tone = 0;
        awaitNote(tuner, "-");
        back(tunerScreen);
    }
}
