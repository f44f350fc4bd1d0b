/*
 * Keeps one shared BLE controller that scans for devices, opens and tracks connections by MAC
 * address, frames outgoing packets and reports events to JavaScript callbacks. Scan results go
 * through mScanCallback into mDeviceMap, and connect turns a known address into a BLEConnection
 * stored in mConnMap, which every write and state query then looks up. Events for the long-lived
 * callback are wrapped by onKeepAliveCallback and posted to a main-looper Handler, so mBLECallback
 * is invoked on the main thread. Scan events go straight to scanCallback instead. getConnectDevice
 * and reset rely on the context stored by the first setBLECallback call.
 */
package com.dorderix.garverio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalbetix.ota.ble.DeviceObjBLE;
import com.dorderix.garverio.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class BLEManager implements BLEConnStateListener {

    private static final String TAG = BLEManager.class.getSimpleName();

    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static BLEManager instance;

    private UniJSCallback mBLECallback = null; //消息回调接口
    /**
     * Replaced on each startScan and kept after the scan stops, so the closing onDiscoveryFinished
     * event still has a target.
     */
    protected UniJSCallback scanCallback = null; // 扫描回调接口

    /**
     * Keyed by MAC address. Only the first result per address is kept, and the map is cleared at
     * every startScan.
     */
    private Map<String, ScanResult> mDeviceMap = new HashMap<>(); // 搜索到的设备数组
    /**
     * Entries are never removed here, so a later connect to the same address reuses the stored
     * BLEConnection.
     */
    private Map<String, BLEConnection> mConnMap = new HashMap<>(); // 已经连接的设备

    /**
     * A device name must contain this substring to be reported; null or empty accepts every
     * device.
     */
    private String mFilter = null;

    /**
     * Non-null exactly while a scan timer is pending; stopScan treats it as the "scan running"
     * flag.
     */
    private Runnable mScanRunnable = null;

    /**
     * Set only on the first setBLECallback call; later calls keep the original context.
     */
    private Context mContext = null;

    private BLEManager() {}

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * building an instance.
     */
    public static BLEManager getInstance() {
        if (instance == null) {
            synchronized (BLEManager.class) {
                if (instance == null) {
                    instance = new BLEManager();
                }
            }
        }
        return instance;
    }

    /**
     * The first call stores the context and callback, checks for BLE support and an adapter, then
     * reports onError or onBluetoothEnable through the handler. Later calls only swap the callback
     * and skip those checks.
     */
    public void setBLECallback(Context context, UniJSCallback callback) {
        if (mBLECallback == null) {
            mBLECallback = callback;
            mContext = context;
            if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                onKeepAliveCallback("onError", "不支持BLE！");
                return;
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                onKeepAliveCallback("onError", "蓝牙不支持！");
                return;
            }

            // The event data is a boolean telling whether Bluetooth is currently switched on.
            onKeepAliveCallback("onBluetoothEnable", bluetoothAdapter.isEnabled());
        } else {
            mBLECallback = callback;
        }
    }

    public void startScan(String filter, final UniJSCallback callback) {
        // Stopping first ends any previous scan and sends onDiscoveryFinished to the previous
        // scanCallback before it is replaced.
        stopScan();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            callback.invoke(new Result<>(false, "onError", "蓝牙不支持！"));
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            callback.invoke(new Result<>(false, "onError", "请先开启蓝牙"));
            return;
        }

        // Below API 21 nothing is scanned and the callback is never invoked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mFilter = filter;

            // Clearing lets devices seen in an earlier scan be reported again as newly found.
            mDeviceMap.clear();
            // Stored before scanning starts so that onFoundDevice results have a callback to
            // reach.
            scanCallback = callback;

            bluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
            callback.invokeAndKeepAlive(new Result<>(true, "onDiscoveryStarted"));

            mScanRunnable = new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            };
            // The scan ends on its own after 30000 ms, which is 30 seconds, through the
            // main-looper handler.
            mHandler.postDelayed(mScanRunnable, 30000);
        }
    }

    /**
     * Does work only while a scan timer is pending, so repeated calls, or calls with no scan
     * running, are no-ops. This means onDiscoveryFinished is sent once per scan.
     */
    public void stopScan() {

        if (mScanRunnable != null) {
            mHandler.removeCallbacks(mScanRunnable);
            mScanRunnable = null;

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With Bluetooth turned off there is no scanner, and no scan left to stop.
                if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
                if (scanCallback != null) {
                    scanCallback.invokeAndKeepAlive(new Result<>(true, "onDiscoveryFinished"));
                }
            }
        }
    }

    /**
     * Lists every stored connection, including ones whose link has dropped, because disconnect
     * leaves the entry in mConnMap. realMac is always null here.
     */
    public JSONArray getConnectedDevices() {
        JSONArray array = new JSONArray();
        for (BLEConnection conn : mConnMap.values()) {
            JSONObject obj = convertBluetoothDevice(conn.getBluetoothDevice(), null);
            array.add(obj);
        }
        return array;
    }

    /**
     * Tries three paths in order. An existing connection object is reconnected. An address from
     * the current scan gets a new BLEConnection seeded with the scan's RSSI. Any other address is
     * built directly from the MAC. An address the system already reports as connected is refused
     * with a failure result.
     */
    public void connect(Context context, String address, UniJSCallback callback) {
        if (isConnected(context, address)) {
            if (callback != null) {
                callback.invokeAndKeepAlive(new Result<>(false, "当前设备已连接"));
            }
            return;
        }

        BLEConnection conn = mConnMap.get(address);
        if (conn != null) {
            try {
                conn.connect(context);
                if (callback != null) {
                    callback.invokeAndKeepAlive(new Result<>(true, "连接成功", convertBluetoothDevice(conn.getBluetoothDevice(), null)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.invokeAndKeepAlive(new Result<>(false, "连接失败", e.getMessage()));
                }
            }
            return;
        }

        // A key that maps to a null scan result returns without invoking the callback.
        if (mDeviceMap.containsKey(address)) {
            ScanResult scanResult = mDeviceMap.get(address);
            if (scanResult == null) {
                return;
            }

            try {
                conn = new BLEConnection(context, this, scanResult.getDevice(), 1);
                conn.RSSI = scanResult.getRssi();
                mConnMap.put(address, conn);
                if (callback != null) {
                    callback.invokeAndKeepAlive(new Result<>(true, "连接成功", convertBluetoothDevice(scanResult.getDevice(), null)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.invokeAndKeepAlive(new Result<>(false, "连接失败", e.getMessage()));
                }
            }
        } else {
            // With no adapter, this path ends without invoking the callback.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {

                BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(address);
                try {
                    conn = new BLEConnection(context, this, bluetoothDevice, 1);
                    mConnMap.put(address, conn);
                    if (callback != null) {
                        callback.invokeAndKeepAlive(new Result<>(true, "连接成功", convertBluetoothDevice(conn.getBluetoothDevice(), null)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.invokeAndKeepAlive(new Result<>(false, "连接失败", e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Closes the link but keeps the entry, then sends onDisconnected through the handler. Unknown
     * addresses are ignored.
     */
    public void disconnect(String address) {
        BLEConnection conn = mConnMap.get(address);
        if (conn != null) {
            conn.disconnect();
            onKeepAliveCallback("onDisconnected", convertBluetoothDevice(conn.getBluetoothDevice(), null));
        }
    }

    /**
     * Asks the system BluetoothManager for the GATT state of the stored device. A null or empty
     * address, or an address with no stored connection, gives false.
     */
    public boolean isConnected(Context context, String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        boolean result = false;
        BLEConnection conn = mConnMap.get(address);

        if (conn != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            result = manager.getConnectionState(conn.getBluetoothDevice(), BluetoothGatt.GATT) == BluetoothProfile.STATE_CONNECTED;
        }
        return result;
    }

    /**
     * Sends the bytes unframed. Unknown addresses are ignored, and write errors are only logged.
     */
    public void writeData(String address, byte[] data) {
        BLEConnection conn = mConnMap.get(address);
        if (conn == null) {
            return;
        }

        try {
            conn.write(data, "writeData", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes a 5-byte header whose last byte is the payload length. For example, data {1,2,3}
     * gives an 8-byte packet with packet[4]=3 and the payload at indexes 5 to 7. Null or empty
     * data sends nothing.
     */
    public void writeHAData(String address, byte[] data) {
        BLEConnection conn = mConnMap.get(address);
        if (conn == null) {
            return;
        }

        if (data != null && data.length > 0) {
            int length = data.length;
            byte[] packet = new byte[length + 5];
            packet[0] = 0x50;
            packet[1] = 0x41;
            packet[2] = 0x0B;
            packet[3] = 0x00;
            // Only one byte holds the length, so it stores data.length modulo 256; for example,
            // 300 is stored as 44.
            packet[4] = (byte) length;

            for (int x = 0; x < data.length; x++) {
                packet[x + 5] = data[x];
            }

            try {
                conn.write(packet, "writeHAData", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds an 8-byte header before the payload; the length byte at index 4 counts the three bytes
     * 0x08, 0x00, type plus the payload. For example, two data bytes with type 0x10 give a 10-byte
     * packet with packet[4]=5 and the payload at indexes 8 and 9.
     */
    public void writeMMIData(String address, byte type, byte[] data) {
        BLEConnection conn = mConnMap.get(address);
        if (conn == null) {
            return;
        }

        byte[] packet = null;
        if (data != null && data.length > 0) {
            int length = data.length;
            packet = new byte[length + 8];

            packet[0] = 0x50;
            packet[1] = 0x41;
            packet[2] = 0x07;
            packet[3] = 0x00;
            packet[4] = (byte) (length + 3);
            packet[5] = 0x08;
            packet[6] = 0x00;
            packet[7] = type;

            for (int x = 0; x < data.length; x++) {
                packet[x + 8] = data[x];
            }

            try {
                conn.write(packet, "writeMMIData", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the name filter as a case-sensitive substring test. Devices without a name are
     * dropped whenever a filter is set. Each address is recorded and reported only the first time
     * it is seen in a scan.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result != null) {
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    if (!TextUtils.isEmpty(mFilter)) {
                        Log.d(TAG, "device name = " + device.getName());
                        if (TextUtils.isEmpty(device.getName())) {
                            return;
                        }

                        if (!device.getName().contains(mFilter)) {
                            return;
                        }
                    }

                    String macAddr = device.getAddress();
                    if (!mDeviceMap.containsKey(macAddr)) {
                        // Stored even when no scanCallback is set, so connect can later use the
                        // scan result.
                        mDeviceMap.put(macAddr, result);

                        if (scanCallback != null) {

                            byte[] data = null;
                            // Only the manufacturer entry with id ManufacturerID_AW is read; it is
                            // turned into the realMac field when at least 6 bytes long.
                            if (result.getScanRecord() != null && result.getScanRecord().getManufacturerSpecificData() != null && result.getScanRecord().getManufacturerSpecificData().size() > 0) {
                                data = result.getScanRecord().getManufacturerSpecificData().get(BLEConst.ManufacturerID_AW);
                            }
                            // A missing or short manufacturer entry makes realMac null.
                            scanCallback.invokeAndKeepAlive(new Result<>(true, "onFoundDevice", convertBluetoothDevice(device, bytesToString(data))));
                        }
                    }
                }
            }
        }
    };

    /**
     * Bound to the main looper, so mBLECallback always runs on the main thread. Only message 1 is
     * handled, and it is dropped if there is no callback or no payload.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    if (mBLECallback != null) {
                        Object object = msg.obj;
                        if (object != null) {
                            JSONObject result = (JSONObject) object;
                            mBLECallback.invokeAndKeepAlive(result);
                        }
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Wraps the event as {type, data} and posts it. Delivery happens later on the main thread,
     * after the caller returns.
     */
    private void onKeepAliveCallback(String eventName, Object value) {

        JSONObject result = new JSONObject();
        result.put("type", eventName);
        result.put("data", value);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    /**
     * A null device gives an empty object. The uuids key is present only when the device reports
     * cached UUIDs.
     */
    private JSONObject convertBluetoothDevice(BluetoothDevice device, String realMac) {
        JSONObject obj = new JSONObject();
        if (device != null) {
            obj.put("name", device.getName());
            obj.put("realMac", realMac);
            obj.put("address", device.getAddress());
            obj.put("type", device.getType());
            obj.put("bondState", device.getBondState());

            if (device.getUuids() != null) {
                List<String> uuids = new ArrayList<>();
                for (ParcelUuid uuid : device.getUuids()) {
                    uuids.add(uuid.toString());
                }
                obj.put("uuids", uuids);
            }
        }
        return obj;
    }

    /**
     * Reads the first six bytes in reverse order as uppercase hex pairs joined by colons. For
     * example, bytes 01 02 03 04 05 06 become "06:05:04:03:02:01". Extra bytes are ignored, and
     * fewer than six give null.
     */
    private static String bytesToString(byte[] bytes) {

        if (bytes != null && bytes.length >= 6) {
            StringBuilder mString = new StringBuilder();
            for (int x = 5; x >= 0; x--) {
                mString.append(String.format("%02X:", bytes[x]));
            }
            if (mString.length() > 0) {
                // Removes the colon left after the last pair.
                mString.deleteCharAt(mString.length() - 1);
            }
            return mString.toString();
        }
        return null;
    }

    /**
     * Throws when the system reports the address as not connected. The check uses the stored
     * mContext.
     */
    public DeviceObjBLE getConnectDevice(String address) throws Exception {
        if (!isConnected(mContext, address)) {
            throw new Exception("设备未连接");
        }
        BLEConnection conn = mConnMap.get(address);
        return conn.getDeviceObj();
    }

    /**
     * Refuses unless the system reports the device as connected. It then sends MMI command 0xE4
     * through the connection's device object and reports the outcome once with invoke.
     */
    public void reset(String address, UniJSCallback callback) {
        if (!isConnected(mContext, address)) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }

        BLEConnection conn = mConnMap.get(address);

        try {
            conn.getDeviceObj().send_MMI_command((byte) 0xE4);
            callback.invoke(new Result<>(true, "恢复出厂设置成功"));
        } catch (Exception e) {
            callback.invoke(new Result<>(false, e.getMessage()));
        }
    }

    /**
     * Turns a link loss reported by a connection into the normal disconnect path, so JavaScript
     * gets onDisconnected.
     */
    @Override
    public void onBLEDisconnected(String address) {
        disconnect(address);
    }

    @Override
    public void onGRSConnected() {

    }

    @Override
    public void onGRSConnectFail(Exception error) {

    }

    @Override
    public void onScanFail(String msg) {

    }

    /**
     * Forwards non-empty data as an onReceiveData event holding {address, data}. Null or empty
     * data is dropped.
     */
    @Override
    public void onDataCallback(String address, byte[] data) {
        if (data != null && data.length > 0) {
            JSONObject event = new JSONObject();
            event.put("address", address);
            event.put("data", data);
            onKeepAliveCallback("onReceiveData", event);
        }
    }
}
