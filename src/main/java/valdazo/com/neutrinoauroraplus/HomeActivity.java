/*
 * Wires the six circuit buttons and asks for permissions. Once every requested permission is
 * granted, it scans for devices advertising the controller's service, first asking the user to
 * enable Bluetooth if it is off. The first acceptable result stops the scan and opens a GATT
 * client. Service discovery then enables notifications, and the completed descriptor write marks
 * the link ready and sends the first start-up request. Each notification is parsed on the UI
 * thread before startupRequests picks the next request, so start-up moves one answer at a time. A
 * disconnect clears the shared link state and scans again.
 */
package valdazo.com.neutrinoauroraplus;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * Home screen: asks for the permissions, links to the DISTI controller over Bluetooth LE and shows
 * its six circuits; a circuit button opens CircuitControlActivity on that circuit. Every frame goes
 * out through writeCharacteristic, and every notification goes to SessionController.processInputData.
 */
public class HomeActivity extends Activity {

    private static final String TAG = "Neutrino Home";
    /** The controller's serial service, its characteristic and the notification descriptor. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Request codes used to tell apart the permission callback and the enable-Bluetooth result.
     */
    private static final int PERMISSION_REQUEST = 1;
    private static final int ENABLE_REQUEST = 2;
    private static final int[] circuitButtonIds = {R.id.circuit1Button, R.id.circuit2Button, R.id.circuit3Button,
            R.id.circuit4Button, R.id.circuit5Button, R.id.circuit6Button};

    /** The controller's characteristic while the link is ready, else null. */
    public static BluetoothGattCharacteristic BleGattCharacteristic;
    /**
     * Static so that the static writeCharacteristic can reach it. It is non-null from connectGatt
     * until the link drops or the activity is destroyed, and the scan callback checks it to ignore
     * further results.
     */
    private static BluetoothGatt bleGatt;

    private BluetoothAdapter adapter;
    /**
     * Null while scanning. It is set to the list entry's name just before connecting.
     */
    private String linkedName;
    /**
     * Makes the general store request go out once per link. linkLost clears it so that the next
     * link asks again.
     */
    private boolean generalStoreRequested;
    /**
     * True between onResume and onPause. The names request waits for it.
     */
    private boolean resumed;
    private TextView linkStatusTextView;
    private final Button[] circuitButtons = new Button[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        linkStatusTextView = (TextView) findViewById(R.id.linkStatusTextView);
        for (int i = 0; i < 6; i++) {
            // A final copy per button for the click listener to capture. It is 1-based because
            // setSwitchState expects the circuit number.
            final int ckt = i + 1;
            circuitButtons[i] = (Button) findViewById(circuitButtonIds[i]);
            circuitButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DISTIData.setSwitchState(ckt);
                    startActivity(new Intent(HomeActivity.this, CircuitControlActivity.class));
                }
            });
        }
        adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        // From Android 12 (API S), scanning and connecting need their own runtime permissions
        // besides location. Older versions ask only for location.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        requestPermissions(permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as not granted.
        // Scanning starts only if every requested permission was granted.
        boolean all = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) all = false;
            else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) DISTIData.setPermissionFlag(true);
        }
        if (all) startScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves scanning off. A later permission grant reaches startScan again.
        if (requestCode == ENABLE_REQUEST && resultCode == RESULT_OK) startScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refreshLabels();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getBluetoothLeScanner returns null while Bluetooth is off, so the scan is stopped only
        // when the adapter is enabled.
        if (adapter.isEnabled()) adapter.getBluetoothLeScanner().stopScan(scanCallback);
        // Clears the static link state so that writes from other screens stop once this screen is
        // gone.
        if (bleGatt != null) {
            bleGatt.close();
            bleGatt = null;
            BleGattCharacteristic = null;
            DISTIData.setBleReadyFlag(false);
        }
    }

    private void startScan() {
        // With Bluetooth off, this asks the user to enable it. onActivityResult calls startScan
        // again on RESULT_OK.
        if (!adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_REQUEST);
            return;
        }
        // Cleared so that the label reads "searching" until a new link is ready.
        linkedName = null;
        refreshLabels();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        adapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().build(), scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results that arrive after connectGatt are ignored, since the scanner may still
            // deliver some before stopScan takes effect.
            if (bleGatt == null) controllerFound(result.getDevice());
        }
    };

    /**
     * A device in the list is linked only if marked connectable; a new one is added as name, ID
     * (its address) and connectable, the list saved, and linked.
     */
    private void controllerFound(BluetoothDevice device) {
        String address = device.getAddress();
        int entry = -1;
        // Steps through the triples from index 1 and matches on the address at i + 1, stopping at
        // the first hit. The bound i + 2 < size checks only complete triples. For example, with
        // size 7 it checks i = 1 and i = 4, then stops at i = 7.
        for (int i = 1; i + 2 < DISTIData.nbbArray.size() && entry < 0; i += 3) {
            if (DISTIData.nbbArray.get(i + 1).equals(address)) entry = i;
        }
        // An unknown address is appended as name (or the address when the device has none),
        // address and connectable text. entry then points at its name, which is size − 3.
        if (entry < 0) {
            String name = device.getName();
            DISTIData.nbbArray.add(name != null ? name : address);
            DISTIData.nbbArray.add(address);
            DISTIData.nbbArray.add(getString(R.string.connYES));
            entry = DISTIData.nbbArray.size() - 3;
            // Rewrites the whole list as JSON. A write failure is only logged, and the link goes
            // ahead with the in-memory list.
            try (FileOutputStream out = openFileOutput(DISTIData.fileName, MODE_PRIVATE)) {
                out.write(new Gson().toJson(DISTIData.nbbArray).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e(TAG, "Device list not saved", e);
            }
        } else if (!DISTIData.nbbArray.get(entry + 2).equals(getString(R.string.connYES))) {
            // A known device not marked connectable is skipped and scanning continues, so another
            // device can still be linked.
            return;
        }
        adapter.getBluetoothLeScanner().stopScan(scanCallback);
        linkedName = DISTIData.nbbArray.get(entry);
        // autoConnect false makes this a direct connection attempt. Every event after this arrives
        // through gattCallback.
        bleGatt = device.connectGatt(this, false, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // GATT callbacks run off the UI thread. Discovery starts here, and UI work is posted
            // with runOnUiThread.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linkLost(gatt);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Without the controller's service, setup stops here and the ready flag stays false.
            if (service == null) return;
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            // Enabling notifications takes both steps: registering locally, and writing
            // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor 0x2902 on the
            // device.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The characteristic is published for writes only after notifications are on,
                    // so an answer to the first request can be received.
                    BleGattCharacteristic = descriptor.getCharacteristic();
                    DISTIData.setBleReadyFlag(true);
                    refreshLabels();
                    startupRequests();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is taken here on the callback thread, before the post, so the Runnable
            // handles this notification's bytes.
            final byte[] frame = characteristic.getValue();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A frame that makes the parser throw is logged and dropped. Start-up still
                    // advances and the labels still refresh afterwards.
                    try {
                        SessionController.processInputData(frame);
                    } catch (RuntimeException e) {
                        Log.i(TAG, "Frame dropped: " + e.getMessage());
                    }
                    startupRequests();
                    refreshLabels();
                }
            });
        }
    };

    private void linkLost(BluetoothGatt gatt) {
        // Releases the GATT client. The nulled statics make writes no-ops. Clearing the
        // version-sent flag and generalStoreRequested makes the next link repeat start-up from the
        // version request.
        gatt.close();
        bleGatt = null;
        BleGattCharacteristic = null;
        DISTIData.setBleReadyFlag(false);
        DISTIData.setVersionReqSentFlag(false);
        generalStoreRequested = false;
        // Scanning restarts at once. startScan also resets the label to "searching".
        startScan();
    }

    /**
     * One request a step, each after the controller's answer to the one before: the version (and
     * again whenever the send-version flag is raised), then general store 1, which also queues the
     * name, temperature and relay requests; the names are asked for here while this screen shows.
     */
    private void startupRequests() {
        // Runs on the first pass after a link, and again whenever the send-version flag is raised.
        if (!DISTIData.isVersionReqSentFlag() || DISTIData.isSendVersionReqFlag()) {
            DISTIData.setVersionReqSentFlag(true);
            DISTIData.setSendVersionReqFlag(false);
            writeCharacteristic(BleGattCharacteristic, request(SessionController.CommandState.VERSIONREQCMD));
        } else if (DISTIData.isVersionReceivedFlag() && !generalStoreRequested) {
            generalStoreRequested = true;
            DISTIData.setSendNameFlag(true);
            DISTIData.setSendTemperatureReqFlag(true);
            DISTIData.setSendprogRelayReqFlag(true);
            writeCharacteristic(BleGattCharacteristic, request(SessionController.CommandState.GENSENDREQCMD1));
        } else if (DISTIData.isSendNameFlag() && resumed) {
            DISTIData.setSendNameFlag(false);
            writeCharacteristic(BleGattCharacteristic, request(SessionController.CommandState.CKTNAMESREQCMD));
        }
    }

    private static byte[] request(SessionController.CommandState command) {
        // A fixed five-byte request: the two sync bytes, 0x05, the command's code and the
        // end-of-message byte.
        return new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 0x05, command.getVal(), SessionController.EOM};
    }

    private void refreshLabels() {
        // The linked name shows only when the link is ready and a name was chosen. Otherwise the
        // label reads "searching".
        linkStatusTextView.setText(DISTIData.isBleReadyFlag() && linkedName != null ? linkedName : getString(R.string.searching));
        for (int i = 0; i < 6; i++) circuitButtons[i].setText(DISTIData.getCircuitNameSettingString(i).trim());
    }

    /** Writes one frame to the linked controller; without a link it does nothing. */
    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] frame) {
        if (bleGatt == null || characteristic == null) return;
        characteristic.setValue(frame);
        // Sets the value and starts a single write with the characteristic's current write type,
        // so each frame goes out in one write.
        bleGatt.writeCharacteristic(characteristic);
    }
}
