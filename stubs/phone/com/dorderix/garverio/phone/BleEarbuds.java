// Stand-in for BLE earbuds (devices are not to be had here), on Robolectric's Bluetooth: each one
// advertises its name, RSSI and maker data in every LE scan the app runs, accepts GATT connections
// with one service (write characteristic UUID_AW_TX, notify characteristic UUID_AW_RX with its client
// configuration descriptor), and answers each non-empty write with one notification: a 10-byte
// header (0x50 0x49, payload length little-endian at bytes 8..9) and the bytes written.
package com.dorderix.garverio.phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.dorderix.garverio.ble.BLEConst;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleEarbuds {
    private static final Map<String, ScanResult> ADVERTISED = new LinkedHashMap<>();
    private static final Set<String> LINKED = ConcurrentHashMap.newKeySet();
    /** The scans (by their parameters) that have seen each device already. */
    private static final Map<Object, Set<String>> SEEN = Collections.synchronizedMap(new IdentityHashMap<>());

    /** A new phone sees no earbuds. */
    public static void reset() {
        synchronized (ADVERTISED) {
            ADVERTISED.clear();
        }
        LINKED.clear();
        SEEN.clear();
    }

    /** An earbud with its advertisement; maker data by maker ID. */
    public static BluetoothDevice add(String name, String address, int rssi, Map<Integer, byte[]> makerData) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(BleEarbuds::accept);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        for (Map.Entry<Integer, byte[]> e : makerData.entrySet()) {
            adv.write(e.getValue().length + 3);
            adv.write(0xFF);
            adv.write(e.getKey() & 0xFF);
            adv.write(e.getKey() >> 8);
            adv.write(e.getValue(), 0, e.getValue().length);
        }
        synchronized (ADVERTISED) {
            ADVERTISED.put(address, new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi, System.nanoTime()));
        }
        return device;
    }

    /** Each running LE scan gets one result for every device it has not seen yet. */
    public static void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            Set<String> seen = SEEN.computeIfAbsent(scan, k -> ConcurrentHashMap.newKeySet());
            ScanResult[] results;
            synchronized (ADVERTISED) {
                results = ADVERTISED.values().toArray(new ScanResult[0]);
            }
            for (ScanResult r : results) {
                // Each device reaches a scan only once here, on the first advertise call after it
                // is added; Android with CALLBACK_TYPE_ALL_MATCHES reports a device again for
                // every advertisement it hears.
                if (callback != null && seen.add(r.getDevice().getAddress())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
                }
            }
        }
    }

    public static boolean isLinked(String address) {
        return LINKED.contains(address);
    }

    /** A new GATT client: offer the service, link and report connected. */
    private static void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("4157b510-d129-aeb5-859b-d547e30ffcb1"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(BLEConst.UUID_AW_TX),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString(BLEConst.UUID_AW_RX),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BLEConst.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        String address = gatt.getDevice().getAddress();
        LINKED.add(address);
        shadow.notifyConnection(address);
    }

    /** The device's side of a GATT link. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt realGatt;

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean ok = super.writeCharacteristic(characteristic);
            byte[] value = characteristic.getValue();
            String address = realGatt.getDevice().getAddress();
            if (ok && value != null && value.length > 0 && isLinked(address)) {
                BluetoothGattCharacteristic rx = characteristic.getService().getCharacteristic(UUID.fromString(BLEConst.UUID_AW_RX));
                byte[] frame = new byte[10 + value.length];
                frame[0] = 0x50;
                frame[1] = 0x49;
                frame[8] = (byte) value.length;
                frame[9] = (byte) (value.length >> 8);
                System.arraycopy(value, 0, frame, 10, value.length);
                rx.setValue(frame);
                // The notification reaches the app's callback inside writeCharacteristic, on the
                // writing thread; Android delivers GATT callbacks later, on another thread, after
                // the call has returned.
                getGattCallback().onCharacteristicChanged(realGatt, rx);
            }
            return ok;
        }

        @Implementation
        @Override
        protected void disconnect() {
            LINKED.remove(realGatt.getDevice().getAddress());
            super.disconnect();
        }
    }

    /** What the phone's BluetoothManager knows of the links. */
    @Implements(BluetoothManager.class)
    public static class Manager extends ShadowBluetoothManager {
        @Implementation
        protected int getConnectionState(BluetoothDevice device, int profile) {
            // Any profile but GATT gives STATE_DISCONNECTED here, GATT_SERVER included; Android's
            // BluetoothManager throws IllegalArgumentException for profiles other than GATT and
            // GATT_SERVER.
            return profile == BluetoothProfile.GATT && isLinked(device.getAddress())
                    ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        }
    }
}
