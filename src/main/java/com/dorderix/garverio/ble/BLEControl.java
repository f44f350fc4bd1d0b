/*
 * Runs a single shared BLE scan that finds either one stereo device or a left/right pair, connects
 * to them through BLEConnection, and reports the outcome to a BLEConnStateListener. init must
 * succeed before scanLeDevice, which clears earlier results, starts the scan and starts a watcher
 * thread that ends it after SCAN_PERIOD. Each scan result feeds three pairing methods in turn:
 * manufacturer data under ManufacturerID_AW (primary then secondary), a shared six-byte address
 * under ManufacturerID, and any two scanned addresses 0x1000000 apart. The connect paths query
 * GRS_STATUS2 on both sides and reorder so _bleConn1 holds the left one. _isScanning and
 * _isConnecting are read by the watcher threads.
 */
package com.dorderix.garverio.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.jalbetix.ota.ble.DeviceObjBLE;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BLEControl {
    private final static String TAG = "AW_OTA";
    /**
     * Created eagerly and reached through getBLEControl; the watcher threads also go back through
     * it to read connection state.
     */
    private final static BLEControl _bleControl = new BLEControl();
    private BluetoothAdapter _adapter;
    /**
     * _bleConn1 is the stereo device, the AW primary, or (after a pair is checked) the left side;
     * _bleConn2 is the other side. disconnect sets both to null.
     */
    private BLEConnection _bleConn1, _bleConn2;
    private boolean _isScanning = false;
    private long _startScanTime = 0;
    private final static long SCAN_PERIOD = 20000;//連接超時時間
    /**
     * Results with RSSI below this are dropped before they are recorded; each scanLeDevice call
     * replaces the -90 default.
     */
    private int _rssi_lower_limit = -90;
    private Context _context;
    /**
     * Volatile because the watcher thread compares it with itself in its finally block while other
     * threads replace it.
     */
    private volatile Thread _threadStopScan;
    private BLEConnStateListener _BLEConnStateListener;
    private boolean _isConnecting = false;
    /**
     * Maps the hex form of the six bytes read from ManufacturerID data to the distinct scanned
     * addresses that advertised them; a list reaching two entries is connected as a pair.
     */
    private final HashMap<String, List<String>> _hmGrsAddr = new HashMap<>();
    /**
     * Newest ScanResult per device address for the current scan; every connect path looks devices
     * up here and fails with "Scan Error" when an address is absent.
     */
    private final HashMap<String, ScanResult> _hmBdAddrSR = new HashMap<>();
    /**
     * Set only when the primary path finds a stereo device; each connect path resets it to false
     * first.
     */
    private boolean _isStereoOnly = false;

    public static BLEControl getBLEControl() {
        return _bleControl;
    }

    /**
     * Reads the same connection as getDeviceLeft; like the other getters it throws
     * NullPointerException when that connection is null.
     */
    public DeviceObjBLE getDeviceStereo() {
        return _bleConn1.getDeviceObj();
    }

    public DeviceObjBLE getDeviceLeft() {
        return _bleConn1.getDeviceObj();
    }

    public DeviceObjBLE getDeviceRight() {
        return _bleConn2.getDeviceObj();
    }

    public boolean isStereoConnected() {
        return _isStereoOnly && _bleConn1 != null;
    }

    /**
     * Only checks that both connection objects exist, not their GATT state; connect sets both
     * before validating, so this is briefly true during a check that may still fail.
     */
    public boolean isGRSConnected() {
        return _bleConn1 != null && _bleConn2 != null;
    }

    public boolean isScanning() {
        return _isScanning;
    }

    public boolean isConnecting() {
        return _isConnecting;
    }

    public boolean isStereoOnly() {
        return _isStereoOnly;
    }

    /**
     * Checks run in order and the first failure throws, so a missing adapter is reported before a
     * disabled one. Both location permissions must be granted; _adapter is left set even when a
     * later check throws.
     */
    public void init(Context context) throws Exception {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new Exception("BLE NOT supported");
        } else {
            BluetoothManager bluetoothManager = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
            _adapter = bluetoothManager.getAdapter();
            if (_adapter == null) {
                throw new Exception("Bluetooth Adapter not found");
            }
            if (!_adapter.isEnabled()) {
                throw new Exception("Bluetooth Adapter not enabled");
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "can NOT ACCESS_FINE_LOCATION");
                throw new Exception("can NOT ACCESS_FINE_LOCATION");
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "can NOT ACCESS_COARSE_LOCATION");
                throw new Exception("can NOT ACCESS_COARSE_LOCATION");
            }
        }
    }

    /**
     * Left is checked before right, so when both hold an exception only the first message is
     * returned; "" means neither has one or the lookup threw.
     */
    public String getSpecialException() {
        try {
            Exception ex = null;
            if (_bleConn1 != null) {
                ex = _bleConn1.getDeviceObj().getSpecialException();
            }
            if (ex != null) {
                return ex.getMessage();
            }
            if (_bleConn2 != null) {
                ex = _bleConn2.getDeviceObj().getSpecialException();
            }
            if (ex != null) {
                return ex.getMessage();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Produces "Left=<state>\r\nRight=<state>\r\n", with "Disconnected" for a null connection;
     * returns "" when context is null or a lookup throws.
     */
    public String getGattConnectionState(Context context) {
        if (context == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Left=");
            if (_bleConn1 != null) {
                sb.append(_bleConn1.getConnectionState(context));
            } else {
                sb.append("Disconnected");
            }
            sb.append("\r\n");
            sb.append("Right=");
            if (_bleConn2 != null) {
                sb.append(_bleConn2.getConnectionState(context));
            } else {
                sb.append("Disconnected");
            }
            sb.append("\r\n");
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    public void setBLEConnStateListener(BLEConnStateListener BLEConnStateListener) {
        _BLEConnStateListener = BLEConnStateListener;
    }

    /**
     * postStopScan runs first so the timeout watcher is live for this scan; clearing both maps
     * keeps pairing from matching devices seen in an earlier scan.
     */
    public void scanLeDevice(Context context, int rssi_lower_limit) throws Exception {
        if (_adapter == null) {
            throw new Exception("BLE not initial");
        }
        postStopScan();
        _rssi_lower_limit = rssi_lower_limit;
        _context = context;
        _isScanning = true;
        _isConnecting = false;
        _hmGrsAddr.clear();
        _hmBdAddrSR.clear();
        if (_adapter.getBluetoothLeScanner() == null) {
            throw new Exception("BluetoothAdapter not enable");
        } else {
            _adapter.getBluetoothLeScanner().startScan(_LeScanCallback);
        }
        Log.i(TAG, "startScan");
    }

    /**
     * Also clears _isConnecting, so the connect paths call this before setting _isConnecting to
     * true; the other order would erase the flag they just set.
     */
    public void stopScanLeDevice() throws Exception {
        _isScanning = false;
        _isConnecting = false;
        // The scanner is null while Bluetooth is off; there is then no scan left to stop.
        if (_adapter.getBluetoothLeScanner() != null) {
            _adapter.getBluetoothLeScanner().stopScan(_LeScanCallback);
        }
        Log.i(TAG, "stopScan");
    }

    void postStopScan() {
        if (_threadStopScan != null) {
            _isScanning = false;
            _threadStopScan.interrupt();
            _threadStopScan = null;
        }
        // Restarting clears any earlier watcher first. The interrupt makes its sleep throw; its
        // finally block then leaves _isScanning alone, because it is no longer the watcher.
        _isScanning = true;
        // The watcher measures its 20000 ms from this moment, so a restarted scan gets a full
        // period again.
        _startScanTime = System.currentTimeMillis();
        _threadStopScan = new Thread(() -> checkScanTimeout());
        _threadStopScan.start();
    }

    /**
     * Runs on the watcher thread and polls every 500 ms. It stops silently once a connection
     * attempt starts or both sides are connected. Otherwise, after SCAN_PERIOD milliseconds it
     * stops the scan and reports that nothing was found on the UI thread. Whatever the exit path,
     * _isScanning ends up false, unless a newer watcher has replaced this one.
     */
    private void checkScanTimeout() {
        try {
            while (_isScanning) {
                Thread.sleep(500);
                // Once a connect path has started, it owns the outcome, so the watcher exits
                // without stopping the scan or reporting not found.
                if (BLEControl.getBLEControl().isConnecting()) {
                    Log.i(TAG, "postStopScan_stop...isConnecting");
                    Log.d(TAG, "===============================================================================");
                    break;
                } else if (BLEControl.getBLEControl().isGRSConnected()) {
                    Log.i(TAG, "postStopScan_stop...isGRSConnected");
                    Log.d(TAG, "===============================================================================");
                    break;
                }
                // Example: polls run about every 500 ms, so the 40th poll sees roughly 20000 ms
                // elapsed, meets SCAN_PERIOD, stops the scan and posts the not-found report.
                long timeOut = (System.currentTimeMillis() - _startScanTime);
                if (timeOut >= SCAN_PERIOD) {
                    Log.d(TAG, "BLEControl.getBLEControl().isConnecting()=" + BLEControl.getBLEControl().isConnecting());
                    BLEControl.getBLEControl().stopScanLeDevice();
                    // _context must be an Activity for the UI-thread post; any other context makes
                    // the cast throw, which the general catch logs. After clearContext it is null
                    // and no report is posted.
                    Activity activity = (Activity) _context;
                    if (activity != null) {
                        activity.runOnUiThread(() -> showNotFound());
                    }
                    Log.i(TAG, "postStopScan_stop, timeout=" + timeOut);
                    break;
                }
            }
        } catch (InterruptedException intEx) {
            Log.e(TAG, "InterruptedException");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (_threadStopScan == Thread.currentThread()) {
                _isScanning = false;
            }
        }
    }

    private void showNotFound() {
        // State is checked again on the UI thread because a connection may have started between
        // the post and this run.
        if (BLEControl.getBLEControl().isConnecting()) {
            Log.i(TAG, "showNotFound_...isConnecting");
        } else if (BLEControl.getBLEControl().isGRSConnected()) {
            Log.i(TAG, "showNotFound...isGRSConnected");
        } else if (_BLEConnStateListener != null) {
            _BLEConnStateListener.onScanFail("No any device found");
        }
    }

    /**
     * Each result is tried against three pairing methods in order: manufacturer data under
     * ManufacturerID_AW, then ManufacturerID, then the address-distance check over all recorded
     * devices.
     */
    private final ScanCallback _LeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                String bdAddr = "";
                {
                    // Filtering comes first, so weak devices never enter _hmBdAddrSR and cannot
                    // take part in any pairing method.
                    if (result.getRssi() < _rssi_lower_limit) {
                        return;
                    }
                    Log.d(TAG, "onScanResult=" + result.getDevice().getAddress() + ",getRssi=" + result.getRssi() +
                            ",_rssi_lower_limit=" + _rssi_lower_limit);
                    Log.d(TAG, "\tgetDeviceName()=" + result.getScanRecord().getDeviceName());
                }
                if (isGRSConnected()) {
                    return;
                }
                bdAddr = result.getDevice().getAddress();
                // Recorded before any pairing test, overwriting an older result for the same
                // address, so connect paths use the newest device handle and RSSI.
                _hmBdAddrSR.put(bdAddr, result);
                byte[] manufacturer_specific_data = result.getScanRecord().getManufacturerSpecificData(BLEConst.ManufacturerID_AW);
                // Devices carrying ManufacturerID_AW data always return from this block, so they
                // never reach the other two pairing methods.
                if (manufacturer_specific_data != null)
                {
                    Log.d(TAG, "\t[method1][Audiowise Technology]" + Utils.toHexString(manufacturer_specific_data));
                    Log.d(TAG, "\t[method1][Mac address]" + result.getDevice().getAddress());
                    // A re-advertisement from the current primary is ignored so it is not
                    // connected a second time.
                    if (_bleConn1 != null && _bleConn1.getBluetoothDevice().getAddress().equals(bdAddr)) {
                        return;
                    } else if (isBD1Connected()) {
                        long v1 = Utils.convertAddrToLong(bdAddr);
                        long v2 = Utils.convertAddrToLong(_bleConn1.getBluetoothDevice().getAddress());
                        long delta = Math.abs(v1 - v2);
                        Log.d(TAG, "delta=" + delta);
                        if (delta == 0x1000000) {
                            connect_AWCS_secondary(bdAddr);
                        }
                    } else {
                        // Reached when there is no primary or it is not GATT connected;
                        // connect_AWCS_primary disconnects first, so a new device replaces an
                        // unconnected primary.
                        connect_AWCS_primary(bdAddr);
                    }
                    return;
                }
                //PixArt Broadcast
                manufacturer_specific_data = result.getScanRecord().getManufacturerSpecificData(BLEConst.ManufacturerID);
                if (manufacturer_specific_data != null) {
                    byte[] grs_addr = new byte[6];
                    // Copies bytes 3 through 8 of the data; shorter data throws, the outer catch
                    // logs it and this result never reaches the address-distance check.
                    System.arraycopy(manufacturer_specific_data, 3/*=0,1,2*/, grs_addr, 0, 6);
                    String str_grs_addr = Utils.toHexString(grs_addr, 6);
                    Log.d(TAG, "\t[method2][PixArt Imaging Inc] grs_addr=" + str_grs_addr);
                    Log.d(TAG, "\t[method2][Mac address]" + result.getDevice().getAddress());
                    List<String> list;
                    if (_hmGrsAddr.containsKey(str_grs_addr)) {
                        list = _hmGrsAddr.get(str_grs_addr);
                    } else {
                        list = new ArrayList<>();
                        _hmGrsAddr.put(str_grs_addr, list);
                    }
                    // Repeated advertisements from one device are counted once, so the count
                    // reflects distinct addresses.
                    if (!list.contains(bdAddr)) {
                        list.add(bdAddr);
                    }
                    // Fires only at exactly two; a third distinct address under the same key makes
                    // the size 3, and that key never triggers a connect again in this scan.
                    if (list.size() == 2) {//配對成功
                        connect(list);
                        return;
                    }
                }
                // Pair two scanned addresses that differ by 0x1000000
                List<String> checkList = checkBLEAddr();
                // Runs for every result that gets this far, including devices with no manufacturer
                // data, so any two recorded addresses 0x1000000 apart start a pair connection.
                if (checkList != null) {
                    Log.d(TAG, "\t[method3]");
                    connect(checkList);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        // Compares each address value against every earlier one in map iteration order and returns
        // the first match as [current, earlier]. Example: values A then A + 0x1000000 give [second
        // address, first address]. Returns null when no pair exists or a conversion throws.
        List<String> checkBLEAddr() {
            try {
                HashMap<Long, String> hmLongAdr = new HashMap<>();
                List<Long> laLongAdr = new ArrayList<>();
                Iterator<String> iterator = _hmBdAddrSR.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    long v = Utils.convertAddrToLong(key);
                    hmLongAdr.put(v, key);
                    for (Long v2 : laLongAdr) {
                        if (Math.abs(v2 - v) == 0x1000000) {
                            List<String> list = new ArrayList<>();
                            list.add(key);
                            list.add(hmLongAdr.get(v2));
                            return list;
                        }
                    }
                    laLongAdr.add(v);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only counted in the log; nothing from them is recorded or
            // paired.
            Log.d(TAG, "onBatchScanResults=" + results.size());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only three error codes reach the listener; any other code is only logged, and the
            // scan flags are left unchanged.
            Log.d(TAG, "onScanFailed=" + errorCode);
            try {
                if (_BLEConnStateListener == null) {
                    return;
                } else if (errorCode == SCAN_FAILED_INTERNAL_ERROR) {                  //3
                    _BLEConnStateListener.onScanFail("SCAN_FAILED_INTERNAL_ERROR");
                } else if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) { //2
                    _BLEConnStateListener.onScanFail("SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                } else if (errorCode == SCAN_FAILED_FEATURE_UNSUPPORTED) {
                    _BLEConnStateListener.onScanFail("SCAN_FAILED_FEATURE_UNSUPPORTED");
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    };

    /**
     * Keeps the existing _bleConn1 and adds the second side. Any failure along the way disconnects
     * both sides and sends onGRSConnectFail with "BLE disconnected" followed by the cause.
     */
    private void connect_AWCS_secondary(String bdAddr) {
        try {
            Log.d(TAG, "connect_AWCS_secondary=" + bdAddr);
            stopScanLeDevice();
            _isConnecting = true;
            _isStereoOnly = false;
            ScanResult result = _hmBdAddrSR.get(bdAddr);
            if (result == null) {
                throw new Exception("Scan Error");
            }
            BluetoothDevice bluetoothDevice = result.getDevice();
            _bleConn2 = new BLEConnection(_context, _BLEConnStateListener, bluetoothDevice,
                    BLEConst.Device2);
            _bleConn2.RSSI = result.getRssi();
            Log.i(TAG, "BLE_Secondary_Connected");
            // Each side must answer with a known status. Example: L_Primary with R_Secondary
            // passes; L_Primary with L_Secondary fails the side check; identical statuses fail
            // before it.
            GRS_STATUS2 grss1 = _bleConn1.getDeviceObj().send_OTA_CMD_GRS_STATUS2();
            if (grss1 == GRS_STATUS2.Unknow) {
                throw new Exception("No response");
            }
            Log.d(TAG, "grss1=" + grss1.toString());
            GRS_STATUS2 grss2 = _bleConn2.getDeviceObj().send_OTA_CMD_GRS_STATUS2();
            if (grss2 == GRS_STATUS2.Unknow) {
                throw new Exception("No response");
            }
            Log.d(TAG, "grss2=" + grss2.toString());
            if (isGRS(grss1) == false) {
                throw new Exception("Not GRS device");
            } else if (isGRS(grss2) == false) {
                throw new Exception("Not GRS device");
            } else if (grss1 == grss2) {
                throw new Exception("GRS Status Error");
            } else if (isLeft(grss1) == isLeft(grss2)) {
                throw new Exception("GRS Status Error");
            }
            // When the first device reports a right status, the connections swap so _bleConn1 is
            // always the left side that getDeviceLeft reads.
            if (grss1 == GRS_STATUS2.GRS_R_Primary || grss1 == GRS_STATUS2.GRS_R_Secondary) {
                BLEConnection tmpConn = _bleConn1;
                _bleConn1 = _bleConn2;
                _bleConn2 = tmpConn;
            }
            try {
                if (_BLEConnStateListener != null) {
                    _BLEConnStateListener.onGRSConnected();
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            try {
                disconnect();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            try {
                if (_BLEConnStateListener != null) {
                    Exception ex = new Exception("BLE disconnected\r\n" + e.getMessage());
                    _BLEConnStateListener.onGRSConnectFail(ex);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Starts a fresh session from one device. A stereo device ends the scan and reports connected
     * at once. Otherwise the scan keeps running so onScanResult can find the secondary, and a
     * thread waits for it.
     */
    private void connect_AWCS_primary(String bdAddr) {
        try {
            Log.d(TAG, "connect_AWCS_primary=" + bdAddr);
            disconnect();
            // Setting this makes the scan watcher exit on its next poll, so from here the
            // secondary-wait thread below is what ends a failed attempt.
            _isConnecting = true;
            _isStereoOnly = false;
            ScanResult result = _hmBdAddrSR.get(bdAddr);
            if (result == null) {
                throw new Exception("Scan Error");
            }
            BluetoothDevice bluetoothDevice = result.getDevice();
            _bleConn1 = new BLEConnection(_context, _BLEConnStateListener, bluetoothDevice,
                    BLEConst.Device1);
            _bleConn1.RSSI = result.getRssi();
            if (_bleConn1.isStereoOnly()) {//只有第一個device才可能是Stereo
                _isStereoOnly = true;
                Log.d(TAG, "_isStereoOnly=" + _isStereoOnly);
                stopScanLeDevice();
                try {
                    if (_BLEConnStateListener != null) {
                        _BLEConnStateListener.onGRSConnected();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                Log.i(TAG, "BLE_Stereo_Connected");
                return;
            }
            _bleConn1.open2ndadv();
            Log.i(TAG, "BLE_Primary_Connected");
            // Captured so the thread can tell whether the session it watches is still the current
            // one.
            BLEConnection primary = _bleConn1;
            new Thread(() -> {
                try {
                    long startTime = System.currentTimeMillis();
                    boolean isSecondaryConn = false;
                    // Polls every 500 ms, about 40 times within SCAN_PERIOD; the assignment inside
                    // the condition keeps the last result for the check after the loop.
                    while ((System.currentTimeMillis() - startTime) < SCAN_PERIOD) {
                        Thread.sleep(500);
                        if (isSecondaryConn = isBD2Connected()) {
                            break;
                        }
                    }
                    // A failed secondary attempt has already disconnected and reported; a newer
                    // session has its own primary. Either way this watcher has nothing to end.
                    if (isSecondaryConn == false && _bleConn1 == primary && _BLEConnStateListener != null) {
                        _BLEConnStateListener.onGRSConnectFail(
                                new Exception("Connect to secondary device fail"));
                        // Inside the lambda, this is the BLEControl instance, so both the
                        // connections and the scan of the session are ended.
                        this.disconnect();
                        this.stopScanLeDevice();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            try {
                disconnect();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            try {
                if (_BLEConnStateListener != null) {
                    Exception ex = new Exception("BLE disconnected\r\n" + e.getMessage());
                    _BLEConnStateListener.onGRSConnectFail(ex);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Shared by the second and third pairing methods: drops any earlier session, stops the scan,
     * then builds both connections from recorded results, with list element 0 as Device1.
     */
    private void connect(List<String> list) {
        try {
            disconnect();
            stopScanLeDevice();
            _isConnecting = true;
            _isStereoOnly = false;
            String bdAddr1 = list.get(0);
            String bdAddr2 = list.get(1);
            ScanResult result1 = _hmBdAddrSR.get(bdAddr1);
            ScanResult result2 = _hmBdAddrSR.get(bdAddr2);
            if (result1 == null || result2 == null) {
                throw new Exception("Scan Error");
            }
            BluetoothDevice bluetoothDevice1 = result1.getDevice();
            BluetoothDevice bluetoothDevice2 = result2.getDevice();
            _bleConn1 = new BLEConnection(_context, _BLEConnStateListener, bluetoothDevice1, BLEConst.Device1);
            _bleConn2 = new BLEConnection(_context, _BLEConnStateListener, bluetoothDevice2, BLEConst.Device2);
            _bleConn1.RSSI = result1.getRssi();
            _bleConn2.RSSI = result2.getRssi();
            Log.i(TAG, "BLE_GRS_Connected");

            GRS_STATUS2 grss1 = _bleConn1.getDeviceObj().send_OTA_CMD_GRS_STATUS2();
            if (grss1 == GRS_STATUS2.Unknow) {
                throw new Exception("No response");
            }
            Log.d(TAG, "grss1=" + grss1.toString());
            GRS_STATUS2 grss2 = _bleConn2.getDeviceObj().send_OTA_CMD_GRS_STATUS2();
            if (grss2 == GRS_STATUS2.Unknow) {
                throw new Exception("No response");
            }
            Log.d(TAG, "grss2=" + grss2.toString());
            if (isGRS(grss1) == false) {
                throw new Exception("Not GRS device");
            } else if (isGRS(grss2) == false) {
                throw new Exception("Not GRS device");
            } else if (grss1 == grss2) {
                throw new Exception("GRS Status Error");
            } else if (isLeft(grss1) == isLeft(grss2)) {
                throw new Exception("GRS Status Error");
            }
            // Same reorder as the secondary path, so _bleConn1 holds the left side whichever
            // address came first in the list.
            if (grss1 == GRS_STATUS2.GRS_R_Primary || grss1 == GRS_STATUS2.GRS_R_Secondary) {
                BLEConnection tmpConn = _bleConn1;
                _bleConn1 = _bleConn2;
                _bleConn2 = tmpConn;
            }
            try {
                if (_BLEConnStateListener != null) {
                    _BLEConnStateListener.onGRSConnected();
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            try {
                disconnect();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            try {
                if (_BLEConnStateListener != null) {
                    Exception ex = new Exception("BLE disconnected\r\n" + e.getMessage());
                    _BLEConnStateListener.onGRSConnectFail(ex);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * A stereo device gets the command directly; for a pair it goes to whichever side reports
     * isPrimary, with left checked first. Throws NullPointerException when nothing is connected.
     */
    public void POWER_OFF() throws Exception {
        if (_isStereoOnly) {
            BLEControl.getBLEControl().getDeviceLeft().POWER_OFF();
        } else if (BLEControl.getBLEControl().getDeviceLeft().isPrimary()) {
            BLEControl.getBLEControl().getDeviceLeft().POWER_OFF();
        } else {
            BLEControl.getBLEControl().getDeviceRight().POWER_OFF();
        }
    }

    /**
     * Clears _isConnecting but leaves _isStereoOnly and the scan state untouched; the connect
     * paths reset those themselves.
     */
    public void disconnect() {
        if (_bleConn1 != null) {
            _bleConn1.disconnect();
        }
        if (_bleConn2 != null) {
            _bleConn2.disconnect();
        }
        _bleConn1 = null;
        _bleConn2 = null;
        _isConnecting = false;
    }

    /**
     * Afterwards the scan timeout posts no report; scanLeDevice sets the context again.
     */
    public void clearContext() {
        _context = null;
    }

    public boolean isLeft(GRS_STATUS2 grs_status2) {
        return grs_status2 == GRS_STATUS2.GRS_L_Primary || grs_status2 == GRS_STATUS2.GRS_L_Secondary;
    }

    /**
     * Only the four left/right primary/secondary statuses count; Unknow and any other value return
     * false.
     */
    public boolean isGRS(GRS_STATUS2 grs_status2) {
        return grs_status2 == GRS_STATUS2.GRS_L_Primary || grs_status2 == GRS_STATUS2.GRS_L_Secondary ||
                grs_status2 == GRS_STATUS2.GRS_R_Primary || grs_status2 == GRS_STATUS2.GRS_R_Secondary;
    }

    /**
     * Asks the system BluetoothManager for the GATT state instead of BLEConnection, so a link
     * still connecting counts as not connected; uses _context, which scanLeDevice sets.
     */
    private boolean isBD1Connected() {
        if (_bleConn1 == null) {
            return false;
        }
        BluetoothManager bluetoothManager = ((BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE));
        int v = bluetoothManager.getConnectionState(_bleConn1.getBluetoothDevice(),
                BluetoothProfile.GATT);
        return v == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Polled by the primary's wait thread; true only once the system reports the secondary's GATT
     * link as STATE_CONNECTED.
     */
    private boolean isBD2Connected() {
        if (_bleConn2 == null) {
            return false;
        }
        BluetoothManager bluetoothManager = ((BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE));
        int v = bluetoothManager.getConnectionState(_bleConn2.getBluetoothDevice(),
                BluetoothProfile.GATT);
        return v == BluetoothProfile.STATE_CONNECTED;
    }
}
