package cn.com.tortato.s1;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

/**
 * State shared by all screens: the amplifier's values, the link, and the flags of the values that
 * still have to be sent. Frames to the amplifier are 0xAA, row, column, value (see README).
 */
public class NetData {

    public static int width, height, densityDpi, homewidth, homeheight;
    public static float density;

    public static BluetoothLeService mBluetoothLeService;
    public static String mDeviceAddress;
    public static BluetoothGattService mnotyGattService, readMnotyGattService;
    public static BluetoothGattCharacteristic characteristic, readCharacteristic;
    public static boolean mConnected, correctService, Connectstate, timeronoff;
    public static int handConnect, dellwith;

    /** Bytes received from the amplifier, as unsigned values; dataIndex counts them. */
    public static int[] intData = new int[256];
    public static int dataIndex;

    /** sendDataMark[row][column] == 1 asks the sender to write that value once. */
    public static int[][] sendDataMark = new int[10][22];

    public static int tcMode;
    public static int guitar_volume, guitar_effectlevel, guitar_a_amplifier, guitar_a_level, guitar_a_gain,
            guitar_eq1_data, guitar_eq2_data, guitar_eq3_data, guitar_eq4_data, guitar_eq5_data,
            guitar_eq6_data, guitar_eq7_data, guitar_b_modulation, guitar_b_level, guitar_b_tone,
            guitar_b_gain, guitar_b_level1, guitar_b_tone1, guitar_b_gain1, guitar_b_level2,
            guitar_b_tone2, guitar_b_gain2;
    public static int mic_volume, mic_effect_data, mic_eq1_data, mic_eq2_data, mic_eq3_data,
            mic_eq4_data, mic_eq5_data, mic_eq6_data, mic_eq7_data, mic_anti_data;
    public static int aux_volume, aux_effect_data, aux_eq1_data, aux_eq2_data, aux_eq3_data,
            aux_eq4_data, aux_eq5_data, aux_eq6_data, aux_eq7_data, aux_dynamic_data, aux_3d_data;
    public static int effect_mode_data, effect_r_level_data, effect__r_tone_data, effect_r_time_data,
            effect_d_level_data, effect_f_back_data, effect_d_time_data;

    /**
     * The field sent for each row and column. Row 0: the mode, send the state (value 0), save and
     * load the preset of the current mode.
     */
    private static final String[][] FIELDS = {
            {"tcMode", null, "tcMode", "tcMode"},
            {"guitar_volume", "guitar_effectlevel", "guitar_a_amplifier", "guitar_a_level", "guitar_a_gain",
                    "guitar_eq1_data", "guitar_eq2_data", "guitar_eq3_data", "guitar_eq4_data",
                    "guitar_eq5_data", "guitar_eq6_data", "guitar_eq7_data", "guitar_b_modulation",
                    "guitar_b_level", "guitar_b_tone", "guitar_b_gain", "guitar_b_level1", "guitar_b_tone1",
                    "guitar_b_gain1", "guitar_b_level2", "guitar_b_tone2", "guitar_b_gain2"},
            {"mic_volume", "mic_effect_data", "mic_eq1_data", "mic_eq2_data", "mic_eq3_data", "mic_eq4_data",
                    "mic_eq5_data", "mic_eq6_data", "mic_eq7_data", "mic_anti_data"},
            {"aux_volume", "aux_effect_data", "aux_eq1_data", "aux_eq2_data", "aux_eq3_data", "aux_eq4_data",
                    "aux_eq5_data", "aux_eq6_data", "aux_eq7_data", "aux_dynamic_data", "aux_3d_data"},
            {"effect_mode_data", "effect_r_level_data", "effect__r_tone_data", "effect_r_time_data",
                    "effect_d_level_data", "effect_f_back_data", "effect_d_time_data"}};

    public static int get(int row, int column) {
        String name = FIELDS[row][column];
        try {
            return name == null ? 0 : NetData.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a value and raises its flag, so the sender writes it. */
    public static void put(int row, int column, int value) {
        try {
            NetData.class.getField(FIELDS[row][column]).setInt(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sendDataMark[row][column] = 1;
    }

    private static Handler handler;

    /** Starts the sender: every 20 ms it writes the first raised flag's frame and clears the flag. */
    public static void goTheTimer() {
        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                send:
                for (int r = 0; r < FIELDS.length; r++) {
                    for (int c = 0; c < FIELDS[r].length; c++) {
                        if (sendDataMark[r][c] == 1 && mBluetoothLeService != null) {
                            sendDataMark[r][c] = 0;
                            mBluetoothLeService.writeCharacteristic(characteristic,
                                    new byte[]{(byte) 0xAA, (byte) r, (byte) c, (byte) get(r, c)});
                            break send;
                        }
                    }
                }
                handler.postDelayed(this, 20);
            }
        });
    }
}
