/*
 * Tests for connecting to the amplifier from the home activity, its battery report and losing the
 * link, run on Robolectric with helpers inherited from AppRun. Each test may seed `amp` state,
 * presses or connects, then advances the main looper with `idle` so that the amplifier's posted
 * advertisements, frames and reports get delivered. It then checks shown dialogs, drawable
 * resource ids and the `NetData` statics the app fills.
 */
package cn.com.tortato.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amp.Amplifier;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** Connect, battery and disconnect, against the stand-in amplifier. */
public class ConnectTest extends AppRun {

    /**
     * Shadow of the home activity's Bluetooth adapter; an empty list of LE scan callbacks means
     * the app has stopped scanning.
     */
    private ShadowBluetoothAdapter adapter() {
        return shadowOf(((BluetoothManager) home.get().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
    }

    /**
     * Resource id the button's background drawable was created from, which is how connected and
     * disconnected icons are told apart.
     */
    private int background(int id) {
        return shadowOf(((ImageButton) home.get().findViewById(id)).getBackground()).getCreatedFromResId();
    }

    private int logo() {
        return shadowOf(((ImageView) home.get().findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts every "disconnect!" SweetAlertDialog shown during the test, so a repeated warning
     * would make this 2, not 1.
     */
    private long warnings() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SweetAlertDialog
                && "disconnect!".equals(((SweetAlertDialog) d).getContentText())).count();
    }

    @Test
    public void connectListsTheAmplifierOnceAndFillsTheHomeKnobs() {
        // These land at state bytes 6, 46 and 76 (offset for rows 1, 2, 3), which the app should
        // copy into guitar_volume, mic_volume and aux_3d_data once it receives the state frame.
        amp.set(1, 0, 33);
        amp.set(2, 0, 44);
        amp.set(3, 10, 1);
        click(home.get(), R.id.homeConnect);
        // 2100 ms spans at least two of the amplifier's one-second advertisements, so a count of 1
        // shows a repeated device is listed once.
        idle(2100);
        Dialog list = ShadowDialog.getLatestDialog();
        ListView devices = list.findViewById(R.id.listview_device);
        assertEquals(1, devices.getAdapter().getCount());
        TextView item = (TextView) devices.getAdapter().getView(0, null, devices);
        assertEquals(Amplifier.NAME + "  " + Amplifier.ADDRESS, item.getText().toString());

        // Picking the device must close the list and stop the scan before the connecting dialog
        // appears.
        devices.performItemClick(item, 0, 0);
        assertFalse(list.isShowing());
        assertTrue(adapter().getLeScanCallbacks().isEmpty());
        SweetAlertDialog connecting = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting", connecting.getTitleText());
        // Gives the posted connection and the five 20-byte state chunks time to arrive.
        idle(1500);
        assertFalse(connecting.isShowing());
        assertEquals(33, NetData.guitar_volume);
        assertEquals(44, NetData.mic_volume);
        assertEquals(1, NetData.aux_3d_data);
        assertEquals(R.drawable.jian_contact2, background(R.id.homeConnect));
        assertEquals(R.drawable.logo2, logo());
    }

    @Test
    public void cancelClosesTheListAndStopsTheScan() {
        click(home.get(), R.id.homeConnect);
        idle(1100);
        Dialog list = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.btn_dialog_scan_cancle).performClick();
        assertFalse(list.isShowing());
        assertTrue(adapter().getLeScanCallbacks().isEmpty());
    }

    @Test
    public void batteryFramesShowIconAndPercentage() {
        connect();
        // The amplifier reads `battery` only when its three-second report runs, so `idle(3000)`
        // lets at least one report carry 73.
        amp.battery = 73;
        idle(3000);
        assertEquals("73%", ((TextView) home.get().findViewById(R.id.powertext)).getText().toString());
        ImageView power = home.get().findViewById(R.id.power);
        assertEquals(R.drawable.battery_8, shadowOf(power.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void losingTheAmplifierWarnsOnce() {
        connect();
        amp.switchOff();
        idle(3000);
        // Three seconds after the drop, still exactly one warning.
        assertEquals(1, warnings());
        assertEquals(R.drawable.jian_contact1, background(R.id.homeConnect));
        assertEquals(R.drawable.logo1, logo());
    }

    @Test
    public void aLinkLostBehindAnotherScreenIsShownOnReturn() {
        connect();
        ActivityController<GuitarActivity> guitarScreen = open(R.id.homeGuitarButton, GuitarActivity.class);
        GuitarActivity guitar = guitarScreen.get();
        amp.switchOff();
        // While the guitar screen is in front no warning appears; it shows only once home is back.
        idle(100);
        assertEquals(0, warnings());
        back(guitarScreen);
        assertEquals(1, warnings());
        assertEquals(R.drawable.jian_contact1, background(R.id.homeConnect));
    }
}
