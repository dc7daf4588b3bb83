// Stand-in for the amplifier, a device these machines lack (see README).
package amp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the amplifier, a device that these machines lack, plugged into Robolectric's
 * Bluetooth shadows. While on, it advertises itself to every LE scan once a second, takes the GATT
 * connection of its device, offers service fff0 with characteristic 2a93, keeps the 100-byte state
 * frame and the presets, applies each frame that the app writes, answers "send the state" and sends
 * its battery level every three seconds. The frames are in the README.
 */
public class Amplifier {

    public static final String NAME = "Amplifier", ADDRESS = "00:11:22:33:44:55";

    /** The state frame as the app receives it: header, type 0xBB at byte 5, then the values. */
    public final int[] state = new int[100];
    public int battery = 50;
    public int mode;
    /** The saved presets, by mode. */
    public final Map<Integer, int[]> presets = new HashMap<Integer, int[]>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            UUID.fromString("00002a93-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public Amplifier(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        state[0] = 0x55;
        state[1] = 0xAA;
        state[5] = 0xBB;
    }

    /** Where a row and column of the app's frames stand in the state frame. */
    public static int offset(int row, int column) {
        switch (row) {
            case 1:
                return column < 12 ? 6 + column : 14 + column;
            case 2:
                return 46 + column;
            case 3:
                return 66 + column;
            default:
                return 86 + column;
        }
    }

    public int value(int row, int column) {
        return state[offset(row, column)];
    }

    public void set(int row, int column, int value) {
        state[offset(row, column)] = value;
    }

    public void switchOn() {
        handler.post(advertise);
        handler.postDelayed(batteryReport, 3000);
    }

    /** Stops advertising and drops the link. */
    public void switchOff() {
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(ADDRESS);
            gatt = null;
        }
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, new byte[0]);
            }
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable batteryReport = new Runnable() {
        @Override
        public void run() {
            int[] frame = new int[20];
            frame[0] = 0x55;
            frame[1] = 0xAA;
            frame[5] = 0x09;
            frame[8] = battery;
            send(frame, 0);
            handler.postDelayed(this, 3000);
        }
    };

    private void attach(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        // Passes the link's events on to the app and reads each frame that the app writes.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                final byte[] frame = c.getValue().clone();
                handler.post(() -> apply(frame));
            }
        });
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        gatt = newGatt;
        handler.post(() -> shadow.notifyConnection(ADDRESS));
    }

    private void apply(byte[] frame) {
        if (frame.length != 4 || (frame[0] & 0xFF) != 0xAA) {
            return;
        }
        int row = frame[1], column = frame[2], value = frame[3] & 0xFF;
        if (row != 0) {
            set(row, column, value);
        } else if (column == 0) {
            mode = value;
        } else if (column == 1) {
            for (int i = 0; i < state.length; i += 20) {
                send(state, i);
            }
        } else if (column == 2) {
            presets.put(value, state.clone());
        } else if (column == 3 && presets.containsKey(value)) {
            System.arraycopy(presets.get(value), 0, state, 0, state.length);
        }
    }

    /** Notifies the app of 20 values from start on, when the link is up. */
    private void send(int[] values, int start) {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        byte[] bytes = new byte[20];
        for (int i = 0; i < 20; i++) {
            bytes[i] = (byte) values[start + i];
        }
        characteristic.setValue(bytes);
        app.onCharacteristicChanged(gatt, characteristic, bytes);
    }
}
