package com.ralvatix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mitetia.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the adapter's paired devices; the chosen one goes back as the extra "address".
 */
public class BluetoothDeviceList extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "address";

    private final List<String> addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_device_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null) {
            for (BluetoothDevice device : bluetooth.getBondedDevices()) {
                adapter.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        ListView list = (ListView) findViewById(R.id.bluetooth_paired_devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
