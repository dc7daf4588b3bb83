/*
 * Runs the main screen of an Android app that scans for a Bluetooth Low Energy device, connects to
 * it through a bound BluetoothLeService, and shows the battery level and the guitar, mic and aux
 * volumes it reports. onCreate measures the screen, sets up the knobs and function buttons, and
 * binds the service; the Connect button starts a scan and opens a device list, and picking a
 * device calls connect and shows a timed "Connecting" dialog. Results come back as broadcasts: on
 * service discovery the receiver turns on notifications and flags a request for initial data in
 * NetData.sendDataMark, and on data arrival it parses NetData.intData into NetData fields and
 * redraws the screen. All connection and protocol state lives in static NetData fields shared with
 * other activities. The receiver is registered only between onResume and onPause, and onResume
 * also handles a disconnect recorded in NetData.dellwith while the screen was away.
 */
package cn.com.tortato.s1;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import widget.RotatButton;
import widget.RotatView;

/**
 * 主页界面活动类
 */
public class HomeActivity extends Activity {

    private final static String TAG = HomeActivity.class.getSimpleName();

    /**
     * Request code passed with the system "enable Bluetooth" prompt started in onCreate.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000;

    //功能条控件
    private ImageView logo;
    private ImageButton homeSave;
    private ImageButton homeLoad;
    private ImageButton homeTunre;
    private ImageButton homeConnect;
    private ImageButton homeGuitarButton;
    private ImageButton homeMicButton;
    private ImageButton homeAuxButton;
    private ImageButton homeEffectButton;

    //模型
    private RotatButton modeView;
    //吉他
    private RotatView guitarView;
    //话筒
    private RotatView micView;
    //辅助
    private RotatView auxView;

    //高度定位
    private LinearLayout mode_height, guitar_height, mic_height, aux_height, effect_height, apploading;

    private TextView powertext;
    private ImageView power;

    /**
     * Name of the device last picked from the scan list; the scan-list click handler sets it.
     */
    private String mDeviceName;

    /**
     * The device-list dialog, kept in a field so its click and key listeners can dismiss it.
     */
    private Dialog dialog;

    BluetoothDevice bluetoothDevice;
    /**
     * Taken from BluetoothManager in onCreate; later used to start and stop LE scans.
     */
    BluetoothAdapter bluetoothAdapter;
    BluetoothGatt bluetoothGatt;

    private LinearLayout mylinear;

    //应用程序全局类
    private CatchExcep application;

    //连续按两次返回时间间隔
    private long mExitTime;

    private Handler mHandler;

    /**
     * Sets up the screen in a fixed order: metrics first, then views, then listeners, then
     * Bluetooth and the service binding. The row backgrounds are decoded before the rows are
     * hidden, so they are ready when the rows appear 2000 ms later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Making scaledDensity equal to density makes sp text sizes ignore the user's font-scale
        // setting, so labels keep the size the fixed layout expects.
        DisplayMetrics dm2 = getResources().getDisplayMetrics();
		dm2.scaledDensity = dm2.density;
        setContentView(R.layout.activityhome);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Publishes the raw display metrics in NetData so other screens can size themselves
        // without measuring again.
        NetData.width = dm.widthPixels;
        NetData.height = dm.heightPixels;
        NetData.density = dm.density;
        NetData.densityDpi = dm.densityDpi;

        Log.i(TAG, "NetData.width" + NetData.width);

        // Both apploading and mylinear are looked up by the same id, so they refer to the same
        // view.
        mode_height = (LinearLayout) findViewById(R.id.mode_height);
        guitar_height = (LinearLayout) findViewById(R.id.guitar_height);
        mic_height = (LinearLayout) findViewById(R.id.mic_height);
        aux_height = (LinearLayout) findViewById(R.id.aux_height);
        effect_height = (LinearLayout) findViewById(R.id.effect_height);
        apploading = (LinearLayout) findViewById(R.id.apploading);
        mylinear = (LinearLayout) findViewById(R.id.apploading);
        
        mHandler = new Handler();

        // Each row background is decoded at half size by getPicture instead of being set from the
        // resource directly.
        getPicture(mode_height, R.drawable.home_mode_di);
        getPicture(guitar_height, R.drawable.home_guitar_di);
        getPicture(mic_height, R.drawable.home_mic_di);
        getPicture(aux_height, R.drawable.home_aux_di);
        getPicture(effect_height, R.drawable.home_effect_di);

        // The rows stay hidden until the delayed Runnable below shows them; onWindowFocusChanged
        // resizes them during that time.
        mode_height.setVisibility(View.INVISIBLE);
        guitar_height.setVisibility(View.INVISIBLE);
        aux_height.setVisibility(View.INVISIBLE);
        mic_height.setVisibility(View.INVISIBLE);
        effect_height.setVisibility(View.INVISIBLE);

        logo = (ImageView) findViewById(R.id.imageView);

        power = (ImageView) findViewById(R.id.power);
        powertext = (TextView) findViewById(R.id.powertext);

        // The three volume knobs and the mode knob share the same knob image; their positions come
        // later from refurbish with NetData values.
        guitarView = (RotatView) findViewById(R.id.guitarview);
        guitarView.setRotatDrawableResource(R.drawable.mode_niu2);

        micView = (RotatView) findViewById(R.id.micView);
        micView.setRotatDrawableResource(R.drawable.mode_niu2);

        auxView = (RotatView) findViewById(R.id.auxView);
        auxView.setRotatDrawableResource(R.drawable.mode_niu2);

        modeView = (RotatButton) findViewById(R.id.modeView);
        modeView.setRotatDrawableResource(R.drawable.mode_niu2, 1);

        modeView.setTag(1001);
        guitarView.setTag(1002);
        micView.setTag(1003);
        auxView.setTag(1004);

        homeSave = (ImageButton) findViewById(R.id.homeSave);
        homeLoad = (ImageButton) findViewById(R.id.homeLoad);
        homeTunre = (ImageButton) findViewById(R.id.homeTunre);
        homeConnect = (ImageButton) findViewById(R.id.homeConnect);
        homeGuitarButton = (ImageButton) findViewById(R.id.homeGuitarButton);
        homeMicButton = (ImageButton) findViewById(R.id.homeMicButton);
        homeAuxButton = (ImageButton) findViewById(R.id.homeAuxButton);
        homeEffectButton = (ImageButton) findViewById(R.id.homeEffectButton);

        //功能条图片单击事件
        homeSave.setOnClickListener(onimageClicklister);
        // One shared listener serves all eight function buttons and tells them apart by comparing
        // the clicked view with each field.
        homeLoad.setOnClickListener(onimageClicklister);
        homeTunre.setOnClickListener(onimageClicklister);
        homeConnect.setOnClickListener(onimageClicklister);
        homeGuitarButton.setOnClickListener(onimageClicklister);
        homeMicButton.setOnClickListener(onimageClicklister);
        homeAuxButton.setOnClickListener(onimageClicklister);
        homeEffectButton.setOnClickListener(onimageClicklister);


        // If Bluetooth is off, the system prompt is shown, but setup goes on without waiting for
        // the user's answer.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT);
        }

        // BIND_AUTO_CREATE creates the service if needed; mServiceConnection then stores it in
        // NetData.mBluetoothLeService once the binding completes.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Shows the five rows 2000 ms after creation, on the main thread because the Handler is
        // created there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mode_height.setVisibility(View.VISIBLE);
                guitar_height.setVisibility(View.VISIBLE);
                aux_height.setVisibility(View.VISIBLE);
                mic_height.setVisibility(View.VISIBLE);
                effect_height.setVisibility(View.VISIBLE);
            }
        }, 2000);
    }

    /**
     * Decodes a drawable resource at reduced size and sets it as the background of the given row.
     */
    private void getPicture(LinearLayout myLinear, int drawableID) {
        InputStream is = this.getResources().openRawResource(drawableID);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // A sample size of 2 halves both sides, so a 1200x400 image decodes to 600x200, a quarter
        // of the pixels.
        options.inSampleSize = 2;
        Bitmap btp = BitmapFactory.decodeStream(is, null, options);
        // The stream is closed once decoding finishes; a failure to close is ignored because the
        // bitmap is already decoded.
        try { is.close(); } catch (IOException e) { }
        myLinear.setBackgroundDrawable(new BitmapDrawable(btp));
    }

    /**
     * Shows a non-cancelable progress dialog for 2100 ms, changing its bar colour on each 300 ms
     * tick. The shared counter tick must be -1 at start so the first tick hits case 0. With what ==
     * 1, the fourth tick (tick == 3, about 900 ms in) asks for the initial data again.
     */
    private void showWaitDialog(String title, int what) {
        final SweetAlertDialog pDialog = new SweetAlertDialog(HomeActivity.this,
                SweetAlertDialog.PROGRESS_TYPE).setTitleText(title);
        pDialog.show();
        pDialog.setCancelable(false);
        // With a 2100 ms total and a 300 ms interval the timer ticks about seven times, which
        // matches the seven colour cases 0 to 6.
        new CountDownTimer(2100, 300) {
            public void onTick(long millisUntilFinished) {
                // The tick field is shared with waitload; incrementing before the switch moves it
                // from -1 to 0 on the first tick.
                tick++;
                switch (tick) {
                    case 0:
                        pDialog.getProgressHelper().setBarColor(
                                getResources().getColor(R.color.blue_btn_bg_color));
                        break;
                    case 1:
                        pDialog.getProgressHelper().setBarColor(
                                getResources().getColor(R.color.material_deep_teal_50));
                        break;
                    case 2:
                        pDialog.getProgressHelper().setBarColor(
                                getResources().getColor(R.color.success_stroke_color));
                        break;
                    case 3:
                        pDialog.getProgressHelper().setBarColor(
                                getResources().getColor(R.color.material_deep_teal_20));
                        if (what == 1) {
                            NetData.dataIndex = 0;
                            NetData.sendDataMark[0][1] = 1;
                        }
                        break;
                    case 4:
                        pDialog.getProgressHelper().setBarColor(
                                getResources().getColor(R.color.material_blue_grey_80));
                        break;
                    case 5:
                        pDialog.getProgressHelper().setBarColor(
                                getResources().getColor(R.color.warning_stroke_color));
                        break;
                    case 6:
                        pDialog.getProgressHelper().setBarColor(
                                getResources().getColor(R.color.success_stroke_color));
                        break;
                }
            }

            // Putting tick back to -1 lets the next dialog, from either method, start again at
            // case 0.
            public void onFinish() {
                tick = -1;
                pDialog.cancel();
            }
        }.start();
    }

    //功能条图片单击监听
    private View.OnClickListener onimageClicklister = new View.OnClickListener() {
        // Save and Load act only after the connection handshake has set NetData.mConnected and
        // NetData.correctService; the other buttons open screens or start a new scan.
        public void onClick(View v) {
            if (v == homeSave) {
                // Saving also needs NetData.tcMode to be at least 8; with a mode of 7 or less the
                // click does nothing.
                if (NetData.mConnected && NetData.correctService && NetData.tcMode >= 8) {
                    homeSave.setBackgroundResource(R.drawable.jian_save2);
                    // Sets a flag in the shared sendDataMark table; this method sends nothing
                    // itself.
                    NetData.sendDataMark[0][2] = 1;
                    showWaitDialog("saving", 0);
                    homeSave.setBackgroundResource(R.drawable.jian_save1);
                }
            } else if (v == homeLoad) {
                if (NetData.mConnected && NetData.correctService) {
                    homeLoad.setBackgroundResource(R.drawable.jian_load2);
                    // Flags a load request and resets dataIndex to 0, so the check for 92 or more
                    // in ACTION_DATA_AVAILABLE counts only data that arrives after this click.
                    NetData.sendDataMark[0][3] = 1;
                    NetData.dataIndex = 0;
                    // Passing 1 makes the wait dialog flag a request for initial data again
                    // partway through, so the knobs are refreshed after the load.
                    showWaitDialog("loading", 1);
                    homeLoad.setBackgroundResource(R.drawable.jian_load1);
                }
            } else if (v == homeTunre) {
                // The tuner, guitar, mic, aux and effect buttons open their own screens without
                // checking the connection.
                Intent intent = new Intent(HomeActivity.this, Tuner.class);
                startActivity(intent);
            } else if (v == homeConnect) {
                // Before a new scan, clears the handshake flag, the saved address and old scan
                // results, and drops the current link, so the list holds only devices found by
                // this scan.
                NetData.handConnect = 0;
                NetData.mDeviceAddress = null;
                devicelist.clear();

                NetData.mBluetoothLeService.disconnect();
                // Scanning goes on until a device is picked, the dialog is cancelled or closed
                // with the back key, or a connection is made.
                bluetoothAdapter.startLeScan(mScanCallback);
                showDeviceListDialog();

            } else if (v == homeGuitarButton) {
                Intent intent = new Intent(HomeActivity.this, GuitarActivity.class);
                startActivity(intent);
            } else if (v == homeMicButton) {
                Intent intent = new Intent(HomeActivity.this, MicActivity.class);
                startActivity(intent);
            } else if (v == homeAuxButton) {
                Intent intent = new Intent(HomeActivity.this, AuxActivity.class);
                startActivity(intent);
            } else if (v == homeEffectButton) {
                Intent intent = new Intent(HomeActivity.this, EffectActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Devices found by the current scan, in order of discovery; scan-list positions index straight
     * into this list.
     */
    List<BluetoothDevice> devicelist = new ArrayList<BluetoothDevice>();

    /**
     * Receives each advertising report; the list is changed only on the UI thread, because the
     * adapter reads it there.
     */
    private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            Log.i("", " name:" + device.getName() + "  mac:" + device.getAddress());

            runOnUiThread(new Runnable() {


                @Override
                public void run() {
                    // A device that keeps advertising is reported many times; BluetoothDevice
                    // equality compares addresses, so each address is listed once.
                    if (!devicelist.contains(device)) {
                        devicelist.add(device);
                        adapter.notifyDataSetChanged();
                    }

                }
            });

        }
    };

    /**
     * GATT callback that logs state changes and discovered services; every other event is only
     * passed to the superclass.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i(TAG, "onConnectionStateChange:" + newState);

            // The switch runs on the UI thread, so scan start and stop happen on the same thread
            // as the dialog's calls to stopLeScan.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Losing the link restarts scanning; connecting stops it and starts service
                    // discovery.
                    switch (newState) {
                        case BluetoothProfile.STATE_DISCONNECTED:

                            NetData.mConnected = false;
                            bluetoothAdapter.startLeScan(mScanCallback);
                            break;
                        case BluetoothProfile.STATE_CONNECTED:

                            NetData.mConnected = true;
                            bluetoothGatt.discoverServices();
                            bluetoothAdapter.stopLeScan(mScanCallback);
                            break;
                        default:
                            break;
                    }

                }
            });

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        // On success, logs each service UUID and each characteristic UUID beneath it; nothing else
        // is stored here.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = bluetoothGatt.getServices();
                for (BluetoothGattService service : services) {
                    Log.i("", " server:" + service.getUuid().toString());
                    List<BluetoothGattCharacteristic> cs = service.getCharacteristics();
                    for (BluetoothGattCharacteristic c : cs) {
                        Log.i("", " charac:" + c.getUuid().toString());
                        if (c.getUuid().toString().equals("00002a08-0000-1000-8000-00805f9b34fb")) {
                        }
                    }
                }
            }
        }
    };

    /**
     * Feeds devicelist to the scan dialog's ListView; getItem and getItemId return placeholders,
     * so the click handler reads devicelist by position.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused: a new row is inflated and its TextView cached only when convertView
            // is null, otherwise the cached holder is taken from the tag.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_scan, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_device = (TextView) convertView.findViewById(R.id.tv_device);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Shows name and address; getName can return null, which string concatenation prints
            // as "null".
            viewHolder.tv_device.setText(devicelist.get(position).getName() + "  " + devicelist.get(position).getAddress());

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        // The count follows devicelist, so notifyDataSetChanged after each add in the scan
        // callback makes the new row appear.
        @Override
        public int getCount() {
            return devicelist.size();
        }


        // Holds the row's TextView so findViewById runs once per inflated row and not on every
        // bind.
        class ViewHolder {

            TextView tv_device;


        }
    };

    //服务链接
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Stores the bound service in NetData so other screens can use it, initializes it, and
        // asks it to connect to the address saved in NetData.mDeviceAddress.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            NetData.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!NetData.mBluetoothLeService.initialize()) {
                Log.i(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            NetData.mBluetoothLeService.connect(NetData.mDeviceAddress);
        }

        // Called when the service process goes away; clearing the shared reference marks the
        // service as unavailable.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            NetData.mBluetoothLeService = null;
        }
    };

    /**
     * Colour step shared by showWaitDialog and waitload; -1 means no timer is running, and each
     * timer sets it back to -1 only in onFinish.
     */
    private int tick = -1;

    //显示设备选择框
    private void showDeviceListDialog() {

        // Builds the device-picker dialog around the shared adapter; the dialog cannot be
        // cancelled by touch, so it closes only through the three handlers below.
        View view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.scan_dialgo, null);

        dialog = new Dialog(HomeActivity.this, R.style.MyDialog);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();

        Button btn_dialgo_cancle = (Button) view.findViewById(R.id.btn_dialog_scan_cancle);
        ListView listView = (ListView) view.findViewById(R.id.listview_device);
        // The adapter is a field, so rows that arrived before the dialog opened are shown right
        // away.
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Stops the scan before connecting, then records the chosen device in NetData so
            // onServiceConnected would reconnect to it if the service were bound again.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                bluetoothAdapter.stopLeScan(mScanCallback);
                mDeviceName = devicelist.get(position).getName();
                NetData.mDeviceAddress = devicelist.get(position).getAddress();
                Log.i(TAG, "mDeviceAddress:" + NetData.mDeviceAddress);
                // The boolean only says whether the request was accepted; the result of the link
                // arrives later through the broadcasts below.
                boolean bool = NetData.mBluetoothLeService.connect(NetData.mDeviceAddress);

                Log.i(TAG, "Connect request result=" + bool);
                // Shows the timed Connecting dialog while the handshake finishes.
                waitload();
            }
        });

        btn_dialgo_cancle.setOnClickListener(new View.OnClickListener() {

            // Cancel stops the scan and empties the list, so the next scan starts with an empty
            // list.
            @Override
            public void onClick(View v) {
                bluetoothAdapter.stopLeScan(mScanCallback);
                devicelist.clear();
                dialog.dismiss();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            // The back key gets the same cleanup as the Cancel button.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    bluetoothAdapter.stopLeScan(mScanCallback);
                    devicelist.clear();
                    dialog.dismiss();
                }
                // Returning false leaves the key event unconsumed, so normal back handling still
                // runs after the cleanup.
                return false;
            }
        });

    }

    /**
     * Shows a Connecting dialog for up to 4900 ms; it closes early on the first tick after the
     * handshake sets NetData.handConnect to 1.
     */
    private void waitload() {
        final SweetAlertDialog pDialog = new SweetAlertDialog(HomeActivity.this,
                SweetAlertDialog.PROGRESS_TYPE).setTitleText("Connecting");
        pDialog.show();
        pDialog.setCancelable(false);
        // About 16 ticks occur, but only the first seven change the colour; later ticks leave the
        // last colour and only check handConnect.
        new CountDownTimer(4900, 300) {
            public void onTick(long millisUntilFinished) {
                // The check runs on every tick, so cancel may be called again on an already closed
                // dialog.
                if (NetData.handConnect == 1) {
                    pDialog.cancel();
                }
                tick++;
                switch (tick) {
                    case 0:
                        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.blue_btn_bg_color));
                        break;
                    case 1:
                        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.material_deep_teal_50));
                        break;
                    case 2:
                        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.success_stroke_color));
                        break;
                    case 3:
                        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.material_deep_teal_20));
                        break;
                    case 4:
                        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.material_blue_grey_80));
                        break;
                    case 5:
                        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.warning_stroke_color));
                        break;
                    case 6:
                        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.success_stroke_color));
                        break;
                }
            }

            // When time runs out, Connectstate becomes true only if the link is up and the
            // expected service was found; the receiver's disconnect branch later reads it to
            // decide whether to warn.
            public void onFinish() {
                tick = -1;
                pDialog.cancel();

                if (NetData.mConnected && NetData.correctService == true) {

                    NetData.Connectstate = true;

                } else if (NetData.mConnected && NetData.correctService == false) {

                }
            }
        }.start();
    }

    /**
     * Back pressed twice within 2000 ms closes the screen; the first press, or one after a longer
     * pause, only shows a hint.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, a press at 10000 ms stores that time, and a second press at 11500 ms
            // finishes, while one at 12500 ms shows the hint again.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "Press the back key again to exit.", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }

            // The back key is always consumed here, so the default back behaviour never runs for
            // it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the four GATT broadcast actions listed in makeGattUpdateIntentFilter and updates
     * NetData and this screen's views from them.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Action names are matched as literal strings and must equal the ones the service
            // broadcasts.
            if ("cn.com.tortato.s1.ACTION_GATT_CONNECTED".equals(action)) {

                Log.i(TAG, "connect:success");
                NetData.mConnected = true;
            } else if ("cn.com.tortato.s1.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                // Clears the pending-disconnect flag because this broadcast handles the disconnect
                // now, so home_dellwithconnect will not repeat it.
                NetData.dellwith = 0;
                NetData.mConnected = false;
                homeConnect.setBackgroundResource(R.drawable.jian_contact1);
                logo.setImageResource(R.drawable.logo1);
                Log.i(TAG, "connect:faile");
                // A warning is shown only for a link that finished the handshake and got through
                // waitload; a failed attempt drops the link without one.
                if (NetData.Connectstate && NetData.handConnect == 1) {
                    NetData.Connectstate = false;
                    new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("warning!")
                            .setContentText("disconnect!")
                            .show();
                }
                // Resetting handConnect makes the next connection go through the full handshake
                // again.
                NetData.handConnect = 0;

            } else if ("cn.com.tortato.s1.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                Log.i(TAG, "service:success");

                // Looks up the same service and characteristic twice, once for writing and once
                // for reading, so both NetData pairs point to one characteristic.
                NetData.mnotyGattService = NetData.mBluetoothLeService
                        .getSupportedGattServices(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                NetData.characteristic = NetData.mnotyGattService
                        .getCharacteristic(
                                UUID.fromString("00002a93-0000-1000-8000-00805f9b34fb"));
                NetData.readMnotyGattService = NetData.mBluetoothLeService
                        .getSupportedGattServices(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                NetData.readCharacteristic = NetData.readMnotyGattService
                        .getCharacteristic(
                                UUID.fromString("00002a93-0000-1000-8000-00805f9b34fb"));
                // Turns on notifications so the device's replies arrive as ACTION_DATA_AVAILABLE
                // broadcasts.
                NetData.mBluetoothLeService.setCharacteristicNotification(
                        NetData.readCharacteristic, true);

                // Clears every pending request in the 10x10 flag table, so requests made before
                // this connection are not sent.
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 10; j++) {
                        NetData.sendDataMark[i][j] = 0;
                    }
                }
                // The timeronoff guard makes the NetData timer start only once per process, even
                // over many reconnects.
                if (NetData.timeronoff == false) {
                    NetData.goTheTimer();
                    NetData.timeronoff = true;
                }
                // Resets the counter and flags the initial-data request that fills the knobs.
                NetData.dataIndex = 0;
                NetData.sendDataMark[0][1] = 1;
                {
                    // request the initial data again if the device has not answered yet
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (NetData.handConnect == 0) {
                                NetData.dataIndex = 0;
                                NetData.sendDataMark[0][1] = 1;
                            }
                        }
                    }, 2000);
                }

            } else if ("cn.com.tortato.s1.ACTION_DATA_AVAILABLE".equals(action)) {
                // A battery reply is handled only when dataIndex has reached 20 and byte 5 is
                // 0x09; byte 8 holds the percentage.
                if (NetData.dataIndex >= 20 && NetData.intData[5] == 0x09) {
                    // Ten steps of 10 points each: for example 45 falls in 40 to 49 and shows
                    // battery_5, and 100 shows battery_10. A value outside 0 to 100 leaves the
                    // icon as it was.
                    if (NetData.intData[8] == 0) {
                        power.setImageResource(R.drawable.battery_0);

                    } else if (NetData.intData[8] > 0 && NetData.intData[8] < 10) {
                        power.setImageResource(R.drawable.battery_1);

                    } else if (NetData.intData[8] >= 10 && NetData.intData[8] < 20) {
                        power.setImageResource(R.drawable.battery_2);

                    } else if (NetData.intData[8] >= 20 && NetData.intData[8] < 30) {
                        power.setImageResource(R.drawable.battery_3);

                    } else if (NetData.intData[8] >= 30 && NetData.intData[8] < 40) {
                        power.setImageResource(R.drawable.battery_4);

                    } else if (NetData.intData[8] >= 40 && NetData.intData[8] < 50) {
                        power.setImageResource(R.drawable.battery_5);

                    } else if (NetData.intData[8] >= 50 && NetData.intData[8] < 60) {
                        power.setImageResource(R.drawable.battery_6);

                    } else if (NetData.intData[8] >= 60 && NetData.intData[8] < 70) {
                        power.setImageResource(R.drawable.battery_7);

                    } else if (NetData.intData[8] >= 70 && NetData.intData[8] < 80) {
                        power.setImageResource(R.drawable.battery_8);

                    } else if (NetData.intData[8] >= 80 && NetData.intData[8] < 90) {
                        power.setImageResource(R.drawable.battery_9);

                    } else if (NetData.intData[8] >= 90 && NetData.intData[8] <= 100) {
                        power.setImageResource(R.drawable.battery_10);

                    }

                    // The text is set for any value, even one that left the icon unchanged.
                    powertext.setText(NetData.intData[8] + "%");
                    // Subtracting 20 uses up this reply's share of dataIndex, so the init check
                    // below counts only what is left.
                    NetData.dataIndex -= 20;
                }

                // The init reply is parsed only once dataIndex reaches 92, the highest index read
                // below, and byte 5 is 0xBB.
                if (NetData.dataIndex >= 92 && NetData.intData[5] == 0xBB) {
                    Log.i(TAG, "initdata:success" + NetData.dataIndex);
                    {
                        // Bytes 6 to 17 hold guitar volume, effect level, amplifier settings and
                        // seven EQ values, in that order.
                        NetData.guitar_volume = NetData.intData[6];
                        NetData.guitar_effectlevel = NetData.intData[7];
                        NetData.guitar_a_amplifier = NetData.intData[8];
                        NetData.guitar_a_level = NetData.intData[9];
                        NetData.guitar_a_gain = NetData.intData[10];
                        NetData.guitar_eq1_data = NetData.intData[11];
                        NetData.guitar_eq2_data = NetData.intData[12];
                        NetData.guitar_eq3_data = NetData.intData[13];
                        NetData.guitar_eq4_data = NetData.intData[14];
                        NetData.guitar_eq5_data = NetData.intData[15];
                        NetData.guitar_eq6_data = NetData.intData[16];
                        NetData.guitar_eq7_data = NetData.intData[17];

                        // Bytes 26 to 35 are three groups of level, tone and gain after a
                        // modulation byte; bytes 18 to 25 are not read.
                        NetData.guitar_b_modulation = NetData.intData[26];
                        NetData.guitar_b_level = NetData.intData[27];
                        NetData.guitar_b_tone = NetData.intData[28];
                        NetData.guitar_b_gain = NetData.intData[29];

                        NetData.guitar_b_level1 = NetData.intData[30];
                        NetData.guitar_b_tone1 = NetData.intData[31];
                        NetData.guitar_b_gain1 = NetData.intData[32];

                        NetData.guitar_b_level2 = NetData.intData[33];
                        NetData.guitar_b_tone2 = NetData.intData[34];
                        NetData.guitar_b_gain2 = NetData.intData[35];

                        NetData.mic_volume = NetData.intData[46];
                        NetData.mic_effect_data = NetData.intData[47];
                        NetData.mic_eq1_data = NetData.intData[48];
                        NetData.mic_eq2_data = NetData.intData[49];
                        NetData.mic_eq3_data = NetData.intData[50];
                        NetData.mic_eq4_data = NetData.intData[51];
                        NetData.mic_eq5_data = NetData.intData[52];
                        NetData.mic_eq6_data = NetData.intData[53];
                        NetData.mic_eq7_data = NetData.intData[54];
                        NetData.mic_anti_data = NetData.intData[55];

                        NetData.aux_volume = NetData.intData[66];
                        NetData.aux_effect_data = NetData.intData[67];
                        NetData.aux_eq1_data = NetData.intData[68];
                        NetData.aux_eq2_data = NetData.intData[69];
                        NetData.aux_eq3_data = NetData.intData[70];
                        NetData.aux_eq4_data = NetData.intData[71];
                        NetData.aux_eq5_data = NetData.intData[72];
                        NetData.aux_eq6_data = NetData.intData[73];
                        NetData.aux_eq7_data = NetData.intData[74];
                        NetData.aux_dynamic_data = NetData.intData[75];
                        NetData.aux_3d_data = NetData.intData[76];

                        NetData.effect_mode_data = NetData.intData[86];
                        NetData.effect_r_level_data = NetData.intData[87];
                        NetData.effect__r_tone_data = NetData.intData[88];
                        NetData.effect_r_time_data = NetData.intData[89];
                        NetData.effect_d_level_data = NetData.intData[90];
                        NetData.effect_f_back_data = NetData.intData[91];
                        NetData.effect_d_time_data = NetData.intData[92];


                        // The mode knob is drawn from NetData.tcMode, which this block does not
                        // set.
                        modeView.refurbish(NetData.tcMode);
                        guitarView.refurbish(NetData.guitar_volume);
                        micView.refurbish(NetData.mic_volume);
                        auxView.refurbish(NetData.aux_volume);

                        // Switches the connect button and logo to their connected images only
                        // after a full init reply.
                        homeConnect.setBackgroundResource(R.drawable.jian_contact2);
                        logo.setImageResource(R.drawable.logo2);
                        // Marks the handshake as complete; waitload closes its dialog on its next
                        // tick, and the disconnect handlers use the flag to decide whether to
                        // warn.
                        NetData.dataIndex = 0;
                        NetData.handConnect = 1;

                        // Clearing the address means a later onServiceConnected does not reconnect
                        // to this device on its own.
                        NetData.mDeviceAddress = null;


                    }


                }


            }
        }
    };


    /**
     * The four actions here must match the strings the receiver compares, or those broadcasts
     * never arrive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("cn.com.tortato.s1.ACTION_GATT_CONNECTED");
        intentFilter
                .addAction("cn.com.tortato.s1.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("cn.com.tortato.s1.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("cn.com.tortato.s1.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Redraws the three volume knobs from whatever NetData holds at the moment of the call.
     */
    public void home_refurbish() {
        guitarView.refurbish(NetData.guitar_volume);
        micView.refurbish(NetData.mic_volume);
        auxView.refurbish(NetData.aux_volume);
    }


    /**
     * Refreshes the knobs first, then registers the receiver, then handles a disconnect flagged
     * while the screen was in the background, when the receiver was not registered.
     */
    @Override
    protected void onResume() {
        super.onResume();

        home_refurbish();
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        home_dellwithconnect();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must pair with the registration in onResume; after this, GATT broadcasts are missed
        // until the screen resumes.
        unregisterReceiver(mGattUpdateReceiver);

    }

    /**
     * Unbinds the service and clears the shared reference, so other screens see no service until
     * another binding sets it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        NetData.mBluetoothLeService = null;//released service

    }


    /**
     * Only logs the window detach.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.i(TAG, "33333333333333333333333");
    }


    /**
     * Sizes the rows from the content area's measured height, which is known only once the window
     * has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Rect outRect = new Rect();

            getWindow().findViewById(Window.ID_ANDROID_CONTENT)
                    .getDrawingRect(outRect);
            // Stores the content-area size in NetData for other screens.
            NetData.homewidth = outRect.width();
            NetData.homeheight = outRect.height();
            Log.i("tag", "homeheight:" + outRect.height());
            Log.i("tag", "homeheightdp:" + NetData.density);

            ViewGroup.LayoutParams params = mode_height.getLayoutParams();
            // The mode row takes 29% of the content height and the instrument rows 21%; with an
            // 1800 px area that is 522 px and 378 px.
            params.height = (int) (NetData.homeheight * 0.29);
            mode_height.setLayoutParams(params);

            // The guitar row's params object is also set on the mic and aux rows, so all three
            // take the same 21% height.
            params = guitar_height.getLayoutParams();
            params.height = (int) (NetData.homeheight * 0.21);
            guitar_height.setLayoutParams(params);
            mic_height.setLayoutParams(params);
            aux_height.setLayoutParams(params);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Handles a disconnect that other code recorded by setting NetData.dellwith to 1, with the
     * same view reset and warning rule as the receiver's disconnect branch.
     */
    public void home_dellwithconnect() {
        // The flag is cleared first, so the disconnect is handled once even though onResume runs
        // this on every resume.
        if (NetData.dellwith == 1) {
            NetData.dellwith = 0;
            NetData.mConnected = false;
            homeConnect.setBackgroundResource(R.drawable.jian_contact1);
            logo.setImageResource(R.drawable.logo1);
            Log.i(TAG, "connect:myfaile");
            // The warning is shown only if the handshake had completed; a link that never finished
            // it is reset without one.
            if (NetData.handConnect == 1) {
                new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("warning!")
                        .setContentText("disconnect!")
                        .show();
            }
            // Resetting handConnect makes the next connection go through the full handshake again.
            NetData.handConnect = 0;
        }
    }


}
