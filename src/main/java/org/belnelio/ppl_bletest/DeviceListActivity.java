/*
 * Scan results reach onLeScan off the UI thread, and each is moved onto the UI thread before it
 * touches any state. There, devices and the rows adapter are appended together, so a row's
 * position is also the index of its device in devices. onCreate must create rows before it calls
 * startLeScan, because a first result can arrive at once.
 */
package org.belnelio.ppl_bletest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Scans for Bluetooth LE devices and lists each once; a tap returns its address and name to
 * MainActivity. Leaving, with a pick or without, stops the scan.
 */
public class DeviceListActivity extends Activity {
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> rows;
    private BluetoothAdapter bluetoothAdapter;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // contains uses BluetoothDevice.equals, which compares addresses, so three
                    // reports from two devices still give two rows.
                    if (!devices.contains(device)) {
                        devices.add(device);
                        rows.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.new_devices);
        list.setAdapter(rows);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                Intent result = new Intent();
                // The address goes in as a String under EXTRA_DEVICE rather than as a parcelable
                // device, so the receiver must read it with getStringExtra.
                result.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
                result.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.startLeScan(scanCallback);
    }

    @Override
    protected void onDestroy() {
        // This must be the same callback object that startLeScan got, which is why it is kept in a
        // field.
        bluetoothAdapter.stopLeScan(scanCallback);
        super.onDestroy();
    }
}
