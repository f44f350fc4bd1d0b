/*
 * Opens a GATT link to one BLE device and blocks the calling thread through a fixed sequence:
 * connect, discover services, enable notifications, then on Android O and later request a larger
 * MTU. Each step starts an asynchronous Android call and waits on its own WaitObject, which the
 * shared mGattCallback flags and notifies. The callback stores the characteristics it finds and
 * the negotiated MTU in fields that write(), open2ndadv() and getDeviceObj() use afterwards.
 * Incoming notifications go to the BLEConnStateListener with their first 10 bytes removed, and go
 * whole to the command response listener once getDeviceObj() has installed one.
 */
package com.dorderix.garverio.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jalbetix.ota.ble.DeviceObjBLE;
import com.jalbetix.ota.ble.ICmdResponseListener;
import com.jalbetix.ota.ble.ICommander;
import com.jalbetix.ota.util.Utils;

import java.util.List;
import java.util.UUID;

public class BLEConnection implements ICommander {

    private final static String TAG = "AW_OTA";
    private final BluetoothDevice _bd;
    private final BLEConnStateListener _BLEConnStateListener;
    private BluetoothGatt _bluetoothGatt;
    /**
     * Set in onServicesDiscovered by matching UUIDs. Connecting succeeds only once _writeto and
     * _notifyback are found; the two AWCS characteristics are optional and may stay null.
     */
    private BluetoothGattCharacteristic _writeto, _notifyback, _writeto_awcs, _notifyback_awcs;
    /**
     * Makes a second connect() call throw while one is running; every exit path of connect()
     * clears it again.
     */
    private boolean connecting = false;
    /**
     * Each WaitObject guards one asynchronous step. The callback sets IS_OK before notify(), and
     * each waiter checks IS_OK inside the monitor before wait(), so a callback that arrives before
     * the wait begins is not lost.
     */
    private final WaitObject _waitConnState = new WaitObject();
    private final WaitObject _waitGattChar = new WaitObject();
    private final WaitObject _waitDescriptorWrite = new WaitObject();
    private final WaitObject _waitMTUSize = new WaitObject();
    private final WaitObject _waitWriteCH = new WaitObject();
    private DeviceObjBLE _devObj = null;

    /**
     * Stays null until getDeviceObj() first builds the device object; until then notifications are
     * only logged.
     */
    private ICmdResponseListener _cmdResponseListener = null;
    private int _id = 0;
    /**
     * Starts at 20 and is replaced only by a successful onMtuChanged. getDeviceObj() copies the
     * value current at its first call, and later changes do not reach an existing device object.
     */
    private int _MTU_Size = 20;
    public int RSSI = -100;
    /**
     * In milliseconds. step1_connect uses it as the wait limit, and onConnectionStateChange uses
     * it to tell a failed connect attempt from a later drop of the link.
     */
    private int _create_connection_timeout = 16000;

    /**
     * Connects inside the constructor, so it blocks until the whole sequence ends; if any step
     * fails, the exception propagates and no instance is returned.
     */
    public BLEConnection(Context context, BLEConnStateListener listener, BluetoothDevice device, int id) throws Exception {
        _id = id;
        _bd = device;
        _BLEConnStateListener = listener;
        this.connect(context);
    }

    /**
     * Steps run strictly in order: each one needs the gatt or the characteristics that the
     * previous step produced.
     */
    public void connect(Context context) throws Exception {
        if (connecting) throw new Exception("当前正在连接中");
        connecting = true;
        try {

            Log.i(TAG, "[" + _id + "]1. connectGatt");
            step1_connect(context, _bd, _id);
            step2_get_services(context, _bd, _id);
            step3_setCharacteristicNotification(_bd, _id);

            // For the optional AWCS characteristic, only local notification routing is turned on;
            // unlike step 3, no descriptor is written and nothing is waited for.
            if (_notifyback_awcs != null)
                _bluetoothGatt.setCharacteristicNotification(_notifyback_awcs, true);

            Log.i(TAG, "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            // Below Android O the MTU request is skipped, so _MTU_Size stays at 20.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                connecting = false;
                return;
            }
            step4_change_MTU_size();
        } catch (Exception ex) {
            Log.i(TAG, "[" + _id + "]Exception message = " + ex.getMessage());
            connecting = false;
            // If disconnect() or close() throws, that exception propagates instead of the original
            // failure.
            try {
                if (null != _bluetoothGatt) {
                    _bluetoothGatt.disconnect();
                    Log.i(TAG, "[" + _id + "]_bluetoothGatt.disconnect");
                    _bluetoothGatt.close();
                    Log.i(TAG, "[" + _id + "]_bluetoothGatt.close");
                    _bluetoothGatt = null;
                }
            } catch (Exception ex2) {
                throw ex2;
            }
            throw ex;
        }
        this.connecting = false;
    }

    /**
     * Builds the device object on first use, with the side effects described at getDeviceObj().
     */
    public boolean isStereoOnly() throws Exception {
        return getDeviceObj().get_IS_Stereo();
    }

    /**
     * Does nothing if the AWCS write characteristic was not discovered. The fixed three-byte
     * command is written once, with no retry and no wait for onCharacteristicWrite; a failed write
     * is only logged.
     */
    public void open2ndadv() {
        if (null != _writeto_awcs) {
            Log.i(TAG, "open_secondary_adv...");
            byte[] bs = new byte[]{(byte) 0x80, (byte) 0xC1, 0x00};
            _writeto_awcs.setValue(bs);
            boolean write_ok = _bluetoothGatt.writeCharacteristic(_writeto_awcs);
            Log.i(TAG, "[" + _id + "][AWCS_TX]" + (write_ok ? "" : "[fail]") + Utils.toHexString(bs, -1) + "[open_secondary_adv]");
        }
    }

    /**
     * 请求修改MTU大小
     */
    private void step4_change_MTU_size() throws Exception {
        Log.i(TAG, "[" + _id + "]4. change MTU_size");
        // Failure here never throws. If requestMtu returns false, or no callback arrives within 1
        // s, connecting still succeeds with the old _MTU_Size.
        int reqMtu = BLEConst.MTU_Size;
        // Cleared before the request so that a leftover flag from an earlier round cannot skip the
        // wait.
        _waitMTUSize.IS_OK = false;
        if (_bluetoothGatt.requestMtu(reqMtu)) {
            Log.i(TAG, "[" + _id + "]requestMtu_ok=" + reqMtu);
            synchronized (_waitMTUSize) {
                if (!_waitMTUSize.IS_OK) {
                    _waitMTUSize.wait(1000);
                }
            }
        } else {
            Log.i(TAG, "[" + _id + "]requestMtu_fail=" + reqMtu);
        }
    }

    /**
     * Enables notifications on _notifyback by writing the notification value to its client
     * configuration descriptor. A rejected write is retried once at once, and the second rejection
     * throws. The onDescriptorWrite wait lasts up to 3 s; a timeout or a non-success status is not
     * treated as an error.
     */
    private void step3_setCharacteristicNotification(BluetoothDevice device, int deviceNo) throws Exception {
        //setCharacteristicNotification
        Log.i(TAG, "[" + _id + "]3. setCharacteristicNotification");
        _bluetoothGatt.setCharacteristicNotification(_notifyback, true);
        BluetoothGattDescriptor clientConfig = _notifyback.getDescriptor(UUID.fromString(BLEConst.CLIENT_CHARACTERISTIC_CONFIG));
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        _waitDescriptorWrite.IS_OK = false;
        boolean write_desc_ok = _bluetoothGatt.writeDescriptor(clientConfig);
        Log.i(TAG, "[" + _id + "]3. setCharacteristicNotification=" + write_desc_ok);
        if (!write_desc_ok) {
            write_desc_ok = _bluetoothGatt.writeDescriptor(clientConfig);
            Log.i(TAG, "[" + _id + "]3. setCharacteristicNotification_retry=" + write_desc_ok);
        }
        if (!write_desc_ok) {
            throw new Exception("setCharacteristicNotification fail (device" + deviceNo + ")\r\n" + device.getAddress());
        } else {
            synchronized (_waitDescriptorWrite) {
                if (!_waitDescriptorWrite.IS_OK) {
                    _waitDescriptorWrite.wait(3000);
                }
            }
        }
    }

    /**
     * Makes up to 5 discovery attempts and succeeds as soon as both required characteristics are
     * set. Every attempt after the first closes the gatt and reconnects through step1_connect,
     * which has its own retries. Example: if discoverServices() returns false every time, the loop
     * sleeps 800 ms five times and reconnects four times, then throws.
     */
    private void step2_get_services(Context context, BluetoothDevice device, int deviceNo) throws Exception {
        Log.i(TAG, "[" + _id + "]2. discoverServices");
        boolean get_services_ok = false;
        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                Log.d(TAG, "retry_get_services_" + i + "#################################################################");
                if (null != _bluetoothGatt)
                    _bluetoothGatt.disconnect();
                if (null != _bluetoothGatt)
                    _bluetoothGatt.close();
                Log.d(TAG, "retry_get_services_disconnect#################################################################");
                System.err.println("retry_get_services_disconnect#################################################################");
                step1_connect(context, device, deviceNo);
            }
            _waitGattChar.IS_OK = false;
            // The characteristic fields are not cleared between attempts, so values found in an
            // earlier round still count in the check below.
            get_services_ok = _bluetoothGatt.discoverServices();
            Log.i(TAG, "_bluetoothGatt.discoverServices()=" + get_services_ok);
            if (!get_services_ok) {
                Thread.sleep(800);
                continue;
            }
            //等待TIMEOUT毫秒，直到连接收到回调信息。
            else {
                synchronized (_waitGattChar) {
                    if (!_waitGattChar.IS_OK) {
                        // After 2 s without onServicesDiscovered the loop falls through to the
                        // characteristic check. A non-success status never notifies, so it always
                        // costs the full 2 s.
                        _waitGattChar.wait(2000);
                    }
                }
            }
            if (_writeto != null && _notifyback != null)
                return;
        }
        throw new Exception("get BluetoothGattCharacteristic fail (device" + deviceNo + ")\r\n" + device.getAddress());
    }

    /**
     * Makes up to 5 connectGatt attempts with a 1 s pause between them, each with direct connect
     * on LE transport, waiting up to _create_connection_timeout. An early disconnect ends the wait
     * with IS_OK false and leads to a retry. A wait that ran the full timeout throws at once.
     * Example: a disconnect 2000 ms after START_TIME gives spend_time 2000 < 16000, so the loop
     * retries.
     */
    private void step1_connect(Context context, BluetoothDevice device, int deviceNo) throws Exception {

        boolean connect_ok = false;
        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                Log.d(TAG, "retry_conn_" + i + "#################################################################");
                Thread.sleep(1000);
            }
            _waitConnState.IS_OK = false;
            // onConnectionStateChange reads this too, to decide whether a disconnect belongs to
            // this attempt.
            _waitConnState.START_TIME = System.currentTimeMillis();
            // Overwrites the field; on an early disconnect the callback has already closed the
            // previous gatt and set this field to null.
            _bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            synchronized (_waitConnState) {
                if (!_waitConnState.IS_OK) {
                    _waitConnState.wait(_create_connection_timeout);
                }
            }
            if (_waitConnState.IS_OK) {
                connect_ok = true;
                break;
            } else {
                long spend_time = System.currentTimeMillis() - _waitConnState.START_TIME;
                if (spend_time > _create_connection_timeout) {
                    throw new Exception("connectGatt fail (device" + deviceNo + ")\r\n" + device.getAddress());
                }
            }
        }
        // Reached only when all 5 attempts ended in early disconnects.
        if (!connect_ok) {
            throw new Exception("connectGatt fail (device" + deviceNo + ")\r\n" + device.getAddress());
        }
    }

    /**
     * Each priority request logs and swallows any exception, including one from a null gatt after
     * disconnect().
     */
    @Override
    public void requestConnectionPriority_BALANCED() {
        try {
            Log.i(TAG, "[" + _id + "]requestConnectionPriority_BALANCED");
            _bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void requestConnectionPriority_HIGH() {
        try {
            Log.i(TAG, "[" + _id + "]requestConnectionPriority_HIGH");
            _bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void requestConnectionPriority_LOW_POWER() {
        try {
            Log.i(TAG, "[" + _id + "]requestConnectionPriority_LOW_POWER");
            _bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return _bd;
    }

    /**
     * Created lazily and once. Creating it also makes it the _cmdResponseListener, so from then on
     * raw notifications go to it instead of the log. MTU and RSSI are copied only at that moment.
     */
    public DeviceObjBLE getDeviceObj() {
        if (null == _devObj) {
            _devObj = new DeviceObjBLE(this, _id);
            _devObj._MTU_Size = _MTU_Size;
            _devObj.Name = _bd.getName();
            _devObj.Address = _bd.getAddress();
            _devObj.RSSI = RSSI;
            _cmdResponseListener = _devObj;
            Log.i(TAG, "[" + _id + "]_devObj._MTU_Size=" + _devObj._MTU_Size);
        }
        return _devObj;
    }

    /**
     * 当前连接状态
     */
    public String getConnectionState(Context context) {
        // Reads the system's GATT state for this device. Any exception, or a state outside the
        // four known ones, gives "unknown".
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            int connectionState = bluetoothManager.getConnectionState(_bd, BluetoothProfile.GATT);
            if (connectionState == BluetoothGatt.STATE_CONNECTED)
                return "CONNECTED";
            if (connectionState == BluetoothGatt.STATE_CONNECTING)
                return "CONNECTING";
            if (connectionState == BluetoothGatt.STATE_DISCONNECTED)
                return "DISCONNECTED";
            if (connectionState == BluetoothGatt.STATE_DISCONNECTING)
                return "DISCONNECTING";
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return "unknown";
    }

    /**
     * Turns off notification routing first, then disconnects and closes the gatt and drops it.
     * Calling it again is harmless because of the null checks. Errors are logged, not thrown.
     */
    public void disconnect() {
        try {
            Log.i(TAG, "[" + _id + "]_bluetoothGatt_disconnect1");
            if (_notifyback != null && _bluetoothGatt != null) {
                _bluetoothGatt.setCharacteristicNotification(_notifyback, false);
                _notifyback = null;
            }
            if (_bluetoothGatt != null) {
                _bluetoothGatt.disconnect();
                _bluetoothGatt.close();
                _bluetoothGatt = null;
                Log.i(TAG, "[" + _id + "]_bluetoothGatt_disconnect2");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Shared flag between a waiting thread and a callback; START_TIME is used only for the
     * connection-state timing.
     */
    public static class WaitObject {
        public long START_TIME = System.currentTimeMillis();
        public boolean IS_OK = false;
    }

    /**
     * Needs an open gatt and a discovered write characteristic. Makes up to three attempts with 5
     * ms and then 10 ms pauses, and throws after the third rejection; it never returns false.
     */
    @Override
    public boolean write(byte[] value, String label, int retry) throws Exception {
        if (_bluetoothGatt == null)
            throw new Exception("disconnected");
        if (null == _writeto) {
            throw new Exception("no Characteristics to write");
        }
        if (!writeImp(value, label, retry)) {
            Thread.sleep(5);
            if (!writeImp(value, label, retry)) {
                Thread.sleep(10);
                if (!writeImp(value, label, retry))
                    throw new Exception("[writeCharacteristic fail try again]" + label);
            }
        }
        return true;
    }

    /**
     * Returns what writeCharacteristic reported, not the callback result. It waits up to 2 s for
     * onCharacteristicWrite even when the write was rejected, so three rejected attempts take
     * about 6 s plus 15 ms before write() throws. The retry argument is used only in the log line.
     */
    private boolean writeImp(byte[] value, String label, int retry) throws Exception {
        _waitWriteCH.IS_OK = false;
        _writeto.setValue(value);
        boolean write_ok = _bluetoothGatt.writeCharacteristic(_writeto);
        Log.i(TAG, "[" + retry + "][TX]" + (write_ok ? "" : "[fail]") + Utils.toHexString(value, -1) + "[" + label + "]");
        synchronized (_waitWriteCH) {
            if (!_waitWriteCH.IS_OK) {
                _waitWriteCH.wait(2000);
            }
        }
        return write_ok;
    }

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "[" + _id + "]onConnectionStateChange, from " + status + " to " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "[" + _id + "]Connected to GATT server.");
                _waitConnState.IS_OK = true;
                synchronized (_waitConnState) {
                    _waitConnState.notify();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "[" + _id + "]Disconnected from GATT server.");
                long spend_time = System.currentTimeMillis() - _waitConnState.START_TIME;
                if (spend_time < _create_connection_timeout) {
                    //DisConnected before time out (get service)
                    _bluetoothGatt.close();
                    _bluetoothGatt = null;
                    _waitConnState.IS_OK = false;
                    synchronized (_waitConnState) {
                        _waitConnState.notify();
                    }
                } else {
                    try {
                        if (null != _bluetoothGatt) {
                            _bluetoothGatt.disconnect();
                            _bluetoothGatt.close();
                        }
                        _bluetoothGatt = null;

                        if (null != _BLEConnStateListener)
                            _BLEConnStateListener.onBLEDisconnected(_bd.getAddress());
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                _MTU_Size = mtu;
            }
            Log.i(TAG, "[" + _id + "] onMtuChanged, mtu=" + mtu + ",_MTU_Size=" + _MTU_Size + ",status=" + status + "," + (status == BluetoothGatt.GATT_SUCCESS ? "OK" : "FAIL"));
            _waitMTUSize.IS_OK = true;
            synchronized (_waitMTUSize) {
                _waitMTUSize.notify();
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "[" + _id + "]ACTION_GATT_SERVICES_DISCOVERED");
                List<BluetoothGattService> servers = gatt.getServices();
                for (BluetoothGattService s : servers) {
                    List<BluetoothGattCharacteristic> ch = s.getCharacteristics();
                    String service_uuid = s.getUuid().toString();
                    Log.d(TAG, "[" + _id + "]Service_UUID=" + service_uuid);
                    for (BluetoothGattCharacteristic c : ch) {
                        String uuid = c.getUuid().toString();
                        Log.d(TAG, "[" + _id + "]UUID=" + uuid);
                        if (uuid.startsWith(BLEConst.UUID_AW_TX_OLD) || uuid.startsWith(BLEConst.UUID_AW_TX)) {
                            _writeto = c;
                        } else if (uuid.startsWith(BLEConst.UUID_AW_RX_OLD) || uuid.startsWith(BLEConst.UUID_AW_RX)) {
                            _notifyback = c;
                        } else if (uuid.startsWith(BLEConst.UUID_AWCS_TX)) {
                            _writeto_awcs = c;
                        } else if (uuid.startsWith(BLEConst.UUID_AWCS_RX)) {
                            _notifyback_awcs = c;
                        }
                    }
                }
                Log.i(TAG, "[" + _id + "]writeto=" + _writeto);
                Log.i(TAG, "[" + _id + "]notifyback=" + _notifyback);
                Log.i(TAG, "[" + _id + "]writeto_awcs=" + _writeto_awcs);
                Log.i(TAG, "[" + _id + "]notifyback_awcs=" + _notifyback_awcs);
                if (_writeto != null) {
                    // Both write characteristics use write-without-response.
                    _writeto.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
                if (_writeto_awcs != null) {
                    _writeto_awcs.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
                _waitGattChar.IS_OK = true;
                synchronized (_waitGattChar) {
                    _waitGattChar.notify();
                }
            } else {
                Log.w(TAG, "[" + _id + "] onServicesDiscovered received: " + status);
            }
        }

        @Override
        //result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "[" + _id + "]onCharacteristicRead");
                byte[] ch_val = characteristic.getValue();
                if (null != ch_val && ch_val.length > 0) {
                    byte[] new_value = new byte[ch_val.length - 10];
                    System.arraycopy(ch_val, 10, new_value, 0, new_value.length);
                    if (null != _BLEConnStateListener)
                        _BLEConnStateListener.onDataCallback(gatt.getDevice().getAddress(), new_value);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "[" + _id + "]onDescriptorWrite=" + descriptor.getUuid().toString() + ",status=" + status);
            // Set regardless of status, so step3 continues even if the device rejected the
            // descriptor write.
            _waitDescriptorWrite.IS_OK = true;
            synchronized (_waitDescriptorWrite) {
                _waitDescriptorWrite.notify();
            }
        }

        @Override
        //characteristic notification
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] ch_val = characteristic.getValue();
            try {
                if (null != _BLEConnStateListener) {
                    byte[] new_value = new byte[ch_val.length - 10];
                    System.arraycopy(ch_val, 10, new_value, 0, new_value.length);
                    _BLEConnStateListener.onDataCallback(gatt.getDevice().getAddress(), new_value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (_cmdResponseListener != null) {
                _cmdResponseListener.onBleDataReceived(ch_val);
            } else {
                //无监听器时直接打印
                Log.i(TAG, "[" + _id + "]onCharacteristicChanged=" + Utils.toHexString(ch_val, -1));
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.i(TAG, "[" + _id + "][onPhyUpdate]txPhy=" + txPhy + ", rxPhy=" + rxPhy + ", status=" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                _waitWriteCH.IS_OK = true;
                synchronized (_waitWriteCH) {
                    _waitWriteCH.notify();
                }
            }
        }
    };
}
