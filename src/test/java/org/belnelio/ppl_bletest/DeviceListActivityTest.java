/*
 * Runs DeviceListActivity from the intent MainActivity actually sent and feeds three scan reports
 * for two devices straight into the registered callbacks. It then picks the second row and hands
 * the result back to MainActivity, to see it reach the transfer service and the screen.
 */
package org.belnelio.ppl_bletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import b.a.a.a.Detector;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class DeviceListActivityTest extends RunningApp {

    @Test
    public void listsEachAdvertisingDeviceOnceAndReturnsThePickToMainActivity() {
        start(true);
        activity.findViewById(R.id.Button_Connect).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, scan).setup();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice second = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(first).setName("EBT1");
        shadowOf(second).setName("EBT2");
        // These are the callbacks that startLeScan registered; they are called on the test thread,
        // so rows appear only after idle runs the posted Runnables.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(first, -60, new byte[0]);
            callback.onLeScan(second, -70, new byte[0]);
            callback.onLeScan(first, -60, new byte[0]);
        }
        idle();
        ListView rows = list.get().findViewById(R.id.new_devices);
        // The repeated first device adds no row.
        assertEquals(2, rows.getCount());

        // Position 1 is the second device, because rows follow the order in which devices were
        // first heard.
        shadowOf(rows).performItemClick(1);
        ShadowActivity picked = shadowOf(list.get());
        assertTrue(list.get().isFinishing());
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        Intent result = picked.getResultIntent();
        assertEquals("66:77:88:99:AA:BB", result.getStringExtra(BluetoothDevice.EXTRA_DEVICE));
        assertEquals("EBT2", result.getStringExtra(BluetoothDevice.EXTRA_NAME));
        // Destroying the activity removes its callback from the adapter.
        list.pause().stop().destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Detector is set to answer at the picked address, so the identity read succeeds.
        Detector.play("66:77:88:99:AA:BB", "PPL200", "0042", "SN2");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        runService();
        assertEquals("Model : PPL200", text(R.id.textView_modelName));
    }
}
