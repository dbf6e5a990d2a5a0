/*
 * STAND-IN, not the real thing: a plain stand-in for the DISTI six-circuit power controller, a
 * device that is not rebuilt here. It plays the controller for Robolectric's Bluetooth shadows: it is
 * in range for the app's scan, catches the app's GATT connection, offers the controller's service and
 * characteristic, reports the link, reads each frame the app writes and answers through the app's own
 * onCharacteristicChanged, built from the state it keeps and that the app's set frames change.
 */
package disti;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import valdazo.com.neutrinoauroraplus.HomeActivity;

public class DistiStandIn {

    private static final byte SYNC_1 = (byte) 0xBD, SYNC_2 = (byte) 0xDB, EOM = (byte) 0xFE;
    private static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    // the controller's state
    public final byte[][] names = new byte[6][16];
    public final byte[] levels = new byte[6];
    public final short[] limits = {0x1000, 0x1000, 0x1000, 0x1000, 0x1000, 0x1000};
    public final byte[] delays = new byte[6];
    public int memoryFlags, pwmFlags;
    public final short[] setPoints = new short[6];
    public final byte[] relays = new byte[6];
    public final short[] generalStore1 = new short[6];
    public short alarmWord = 0x1200;
    public double voltage = 12.6;
    public double temperatureC = 22.5;
    /** Amps each circuit draws at level 100. */
    public final double[] loads = {2.5, 5.0, 1.0, 1.0, 8.0, 0.5};
    public String version = "3.10";
    /** Every well-formed frame the app wrote, in order. */
    public final List<byte[]> frames = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** Puts a controller with these circuit names in range of the app's scan. */
    public DistiStandIn(String deviceName, String address, String... circuitNames) {
        this.address = address;
        for (int i = 0; i < 6; i++) {
            byte[] name = circuitNames[i].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, names[i], 0, Math.min(16, name.length));
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(deviceName);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        byte[] uuid = {(byte) 0xE0, (byte) 0xFF}; // 16-bit service UUID FFE0, little-endian
        byte[] nameBytes = deviceName.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream advert = new ByteArrayOutputStream();
        advert.write(new byte[]{2, 0x01, 0x06, 3, 0x03, uuid[0], uuid[1], (byte) (nameBytes.length + 1), 0x09}, 0, 9);
        advert.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert.toByteArray()), -50, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    public boolean isLinked() {
        return gatt != null;
    }

    /** The frames of one command that the app wrote. */
    public List<byte[]> frames(int command) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] f : frames) if ((f[3] & 0xFF) == command) list.add(f);
        return list;
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(HomeActivity.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(HomeActivity.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] answer = receive(c.getValue().clone());
                if (answer != null) {
                    main.post(() -> {
                        c.setValue(answer);
                        app.onCharacteristicChanged(g, c, answer);
                    });
                }
            }
        });
        // a link comes up after connectGatt has returned, as on a device
        main.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** Reads one frame by its length byte and end marker, applies it, and returns the answer, if any. */
    public byte[] receive(byte[] f) {
        if (f.length < 5 || f[0] != SYNC_1 || f[1] != SYNC_2 || (f[2] & 0xFF) != f.length || f[f.length - 1] != EOM) {
            return null;
        }
        frames.add(f);
        int command = f[3] & 0xFF;
        if (command >= 0xC0 && command <= 0xC5) levels[command - 0xC0] = f[4];
        else if (command >= 0xC8 && command <= 0xCD) limits[command - 0xC8] = word(f, 4);
        else if (command >= 0xB8 && command <= 0xBD) delays[command - 0xB8] = f[4];
        else if (command >= 0xB0 && command <= 0xB5) System.arraycopy(f, 4, names[command - 0xB0], 0, 16);
        else if (command == 0xA3) memoryFlags = f[4] & 0xFF;
        else if (command == 0xA5) pwmFlags = f[4] & 0xFF;
        else if (command == 0xA8) words(f, setPoints);
        else if (command == 0xAA) words(f, generalStore1);
        else if (command == 0xB6) System.arraycopy(f, 4, relays, 0, 6);
        else if (command == 0xA0) return frame(command, levels);
        else if (command == 0xA1) return frame(command, status());
        else if (command == 0xA2) return frame(command, names());
        else if (command == 0xA7) return frame(command, version.getBytes(StandardCharsets.US_ASCII));
        else if (command == 0xA9) return frame(command, bytes(setPoints));
        else if (command == 0xAB) return frame(command, bytes(generalStore1));
        else if (command == 0xB7) return frame(command, relays);
        return null;
    }

    private byte[] names() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            out.write(names[i], 0, 16);
            out.write(new byte[]{levels[i], (byte) (limits[i] >> 8), (byte) limits[i], delays[i]}, 0, 4);
        }
        out.write(new byte[]{(byte) memoryFlags, (byte) pwmFlags, (byte) (alarmWord >> 8), (byte) alarmWord}, 0, 4);
        return out.toByteArray();
    }

    /** Voltage, a separator, temperature in the unit of memory flag bit 7, six currents, status word. */
    private byte[] status() {
        boolean celsius = (memoryFlags & 0x80) != 0;
        double temperature = celsius ? temperatureC : temperatureC * 9 / 5 + 32;
        StringBuilder text = new StringBuilder(String.format(Locale.US, "%05.2fV %-10s", voltage,
                String.format(Locale.US, "%.1f%s", temperature, celsius ? "C" : "F")));
        int word = voltage < bcdValue(alarmWord) ? 0x2000 : 0;
        for (int i = 0; i < 6; i++) {
            double current = loads[i] * (levels[i] & 0xFF) / 100;
            text.append(String.format(Locale.US, "%05.2fA,", current));
            if (current > bcdValue(limits[i])) word |= 1 << (2 * i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ascii = text.toString().getBytes(StandardCharsets.US_ASCII);
        out.write(ascii, 0, ascii.length);
        out.write(new byte[]{(byte) (word >> 8), (byte) word}, 0, 2);
        return out.toByteArray();
    }

    /** A BCD value such as 0x1250 read as 12.50. */
    private static double bcdValue(short bcd) {
        return ((bcd >> 12) & 0xF) * 10 + ((bcd >> 8) & 0xF) + ((bcd >> 4) & 0xF) / 10.0 + (bcd & 0xF) / 100.0;
    }

    private static short word(byte[] f, int at) {
        return (short) (((f[at] & 0xFF) << 8) | (f[at + 1] & 0xFF));
    }

    private static void words(byte[] f, short[] into) {
        for (int i = 0; i < 6; i++) into[i] = word(f, 4 + 2 * i);
    }

    private static byte[] bytes(short[] words) {
        byte[] b = new byte[12];
        for (int i = 0; i < 6; i++) {
            b[2 * i] = (byte) (words[i] >> 8);
            b[2 * i + 1] = (byte) words[i];
        }
        return b;
    }

    private static byte[] frame(int command, byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = SYNC_1;
        f[1] = SYNC_2;
        f[2] = (byte) f.length;
        f[3] = (byte) command;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 1] = EOM;
        return f;
    }
}
