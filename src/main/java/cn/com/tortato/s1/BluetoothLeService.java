/*
 * Holds one GATT connection and turns its callbacks into broadcasts named "cn.com.tortato.s1."
 * plus the action. initialize must succeed before connect, or connect returns false; connect
 * closes any earlier link before opening a new one. A connection starts service discovery, whose
 * end sets NetData.correctService by whether service 0xfff0 is present; a disconnection sets
 * NetData.dellwith to 1 before it is broadcast. Notified bytes are copied into NetData.intData as
 * 0..255 values at NetData.dataIndex.
 */
package cn.com.tortato.s1;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Holds the GATT link to the amplifier and turns its events into the broadcasts that HomeActivity
 * receives. Incoming bytes are appended to NetData.intData.
 */
public class BluetoothLeService extends Service {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Returns the service object itself, so a bound client in the same process calls its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * False when the system has no Bluetooth manager or no adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect false asks for a direct connection now rather than waiting for the device to
        // appear.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Null before connect, or when the device lacks that service; services are known only after
     * discovery.
     */
    public BluetoothGattService getSupportedGattServices(UUID uuid) {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(uuid);
    }

    /** Turns notifications on or off, on the link and in the characteristic's 0x2902 descriptor. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Needs connect to have run; unlike writeCharacteristic this does not check
        // mBluetoothGatt.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Without a link or characteristic the value is dropped; NetData's sender has already
        // cleared its flag by then.
        if (mBluetoothGatt != null && characteristic != null) {
            characteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent("cn.com.tortato.s1." + action));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                NetData.dellwith = 1;
                broadcast("ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            NetData.correctService = gatt.getService(SERVICE) != null;
            broadcast("ACTION_GATT_SERVICES_DISCOVERED");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // A packet that would run past the 256 slots starts again at 0 instead of being split;
            // for example index 250 and 8 bytes write slots 0 to 7.
            if (NetData.dataIndex + value.length > NetData.intData.length) {
                NetData.dataIndex = 0;
            }
            for (byte b : value) {
                // Masking keeps bytes unsigned, so byte -1 is stored as 255.
                NetData.intData[NetData.dataIndex++] = b & 0xFF;
            }
            broadcast("ACTION_DATA_AVAILABLE");
        }
    };
}
