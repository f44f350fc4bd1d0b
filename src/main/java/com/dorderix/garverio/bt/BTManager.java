/*
 * Wraps the default Bluetooth adapter for a uni-app JavaScript bridge. It keeps one process-wide
 * instance, caches devices by hardware address, and reports discovery, bond and connection events
 * to a single kept-alive JS callback. The constructor registers a broadcast receiver, asks for an
 * A2DP profile proxy that arrives asynchronously, and seeds the cache with already bonded devices.
 * Scan results feed the same cache, so the bond, connect and disconnect calls only work for
 * addresses that were bonded at startup or found by a later scan. The result of the
 * enable-Bluetooth request arrives only if the host forwards onActivityResult.
 */
package com.dorderix.garverio.bt;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorderix.garverio.util.ClsUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BTManager {

    /**
     * Created by getInstance; the receiver and the A2DP proxy are bound to the Context passed on
     * that first call.
     */
    private static BTManager instance = null;
    private UniJSCallback mBtCallback = null;//通过这个回调返回蓝牙消息

    /**
     * Only the first call constructs the manager; later calls return the same object whatever
     * context they pass.
     */
    public static BTManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BTManager.class) {
                if (instance == null) {
                    instance = new BTManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Ties the enable-Bluetooth activity result back to this class; onActivityResult ignores any
     * other request code.
     */
    private final static int REQUEST_ENABLE_BT = 888;
    /**
     * Holds the callback from the latest openBluetooth call; a newer call replaces it, and it is
     * not cleared after use.
     */
    private UniJSCallback mOpenBtCallback = null;
    /**
     * The host Activity must forward its results here; the callback gets true only when resultCode
     * is RESULT_OK, so a cancelled dialog reports false.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (mOpenBtCallback != null) {
                Boolean ret = (resultCode == Activity.RESULT_OK);
                mOpenBtCallback.invoke(ret);
            }
        }
    }

    /**
     * Replaces any previous listener; while it is null, onKeepAliveCallback drops every event.
     */
    public void setBtCallback(UniJSCallback cb) {
        mBtCallback = cb;
    }

    private BluetoothAdapter mBtAdapter = null;
    /**
     * Set asynchronously by the profile listener, so it stays null for a while after construction;
     * a connect made before then lands in its catch and returns false.
     */
    private BluetoothA2dp mA2dpService = null;
    /**
     * Maps address to device; a rediscovered device overwrites its entry, and the shown code never
     * removes entries, even after unbonding.
     */
    private Map<String, BluetoothDevice> mDeviceMap = new HashMap<>();

    private BTManager(Context context) {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter ift = new IntentFilter();
        ift.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        ift.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        ift.addAction(BluetoothDevice.ACTION_FOUND);
        ift.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        ift.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        ift.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        ift.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ift.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        ift.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The receiver is registered once per instance, and the shown code never unregisters it.
        context.registerReceiver(mBroadcastReceiver, ift);

        if (mBtAdapter != null) {
            if (mA2dpService == null) {
                // Binding is asynchronous: onServiceConnected stores the proxy cast to
                // BluetoothA2dp, and onServiceDisconnected clears it, so the reflective calls then
                // see null.
                mBtAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        mA2dpService = (BluetoothA2dp) proxy;
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        mA2dpService = null;
                    }
                }, BluetoothProfile.A2DP);
            }
			//初始化绑定设置
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            // Seeding with bonded devices lets createBond and connect target paired devices
            // without scanning first.
            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    mDeviceMap.put(device.getAddress(), device);
                }
            }
        }
    }
    //调用系统请求开启蓝牙
    public void openBluetooth(Context context, UniJSCallback cb) {
        // When the adapter is missing, already enabled, or context is not an Activity, nothing
        // happens and cb is never invoked, so JS gets no answer.
        if (mBtAdapter != null && !mBtAdapter.isEnabled() && context instanceof Activity) {
            mOpenBtCallback = cb;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

	//继承BroadcastReceiver获取蓝牙连接状态以及设备连接等其他信息
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                onKeepAliveCallback("onDiscoveryStarted", null);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                onKeepAliveCallback("onDiscoveryFinished", null);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {   //找到设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The device is cached before it is reported, so JS can pass the address to
                // createBond or connect right away.
                mDeviceMap.put(device.getAddress(), device);
                onKeepAliveCallback("onFoundDevice", convertBluetoothDevice(device));
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {  // 设备绑定状态发生改变
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                onKeepAliveCallback("onBondStateChanged", convertBluetoothDevice(device));
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {  // 设备连接状态改变
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                JSONObject result = convertBluetoothDevice(device);
                // Defaults to -1 when the extra is absent; only the connected and disconnected
                // states raise events, and intermediate states such as connecting are dropped.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                if (state == BluetoothA2dp.STATE_CONNECTED) {
                    onKeepAliveCallback("onConnected", result);
                } else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                    onKeepAliveCallback("onDisconnected", result);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                JSONObject result = convertBluetoothDevice(device);
                onKeepAliveCallback("onConnected", result);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                JSONObject result = convertBluetoothDevice(device);
                onKeepAliveCallback("onDisconnected", result);
            }
        }
    };

    // 判断当前手机是否支持BLE蓝牙且蓝牙已打开
    public boolean isEnabledBluetooth(Context context) {
        // Returns false on hardware without the BLE system feature before the adapter is checked.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        if (mBtAdapter == null) {
            return false;
        }
        return mBtAdapter.isEnabled();
    }

	// 获取已绑定的设备
    public JSONArray getBondedDevices() {
        // Reads the system's current bonded set rather than mDeviceMap, so it reflects unpairing
        // that the cache keeps; it is an empty array when there is no adapter.
        JSONArray result = new JSONArray();
        if (mBtAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    result.add(convertBluetoothDevice(device));
                }
            }
        }
        return result;
    }


    public void startScan() {
        if (mBtAdapter == null) {
            // Failures go to the event callback as onError with a message string; the method
            // itself returns nothing.
            onKeepAliveCallback("onError","蓝牙不支持！");
            return;
        }

        if (!mBtAdapter.isEnabled()) {
            onKeepAliveCallback("onError","蓝牙没有打开！");
            return;
        }

        // Cancelling first makes a call during an active scan restart discovery instead of leaving
        // the old scan running.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
		// 开始搜索
        mBtAdapter.startDiscovery();
    }

    public void stopScan() {
        if (mBtAdapter == null) {
            onKeepAliveCallback("onError","蓝牙不支持！");
            return;
        }
        if (!mBtAdapter.isEnabled()) {
            onKeepAliveCallback("onError","蓝牙没有打开！");
            return;
        }

        // When no discovery is running this does nothing and sends no event.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }


    /**
     * Returns null for an address that was neither bonded at startup nor found by a scan.
     */
    public BluetoothDevice getBluetoothDevice(String address) {
        return mDeviceMap.get(address);
    }
    //进行配对
    public boolean createBond(String address) {
        // False for an unknown address or when the helper throws, true at once for an already
        // bonded device; the later outcome shows up as onBondStateChanged.
        boolean result = false;
        BluetoothDevice device = getBluetoothDevice(address);
        if (device != null) {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {    //已经配对
                result = true;
            } else {    // 未配对
                try {
                    result = ClsUtils.createBond(BluetoothDevice.class, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    //取消配对
    public boolean removeBond(String address) {
        // An unknown address counts as failure, but a known device that is not bonded counts as
        // success.
        boolean result = false;
        BluetoothDevice device = getBluetoothDevice(address);
        if (device != null) {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {    //已经配对
                try {
                    result = ClsUtils.removeBond(BluetoothDevice.class, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {    // 未配对
                result = true;
            }
        }
        return result;
    }
	// 判断某个设备是否被连接
    public boolean isConnected(String address) {
        BluetoothDevice device = mDeviceMap.get(address);
        if (device != null) {
            // Unknown addresses report false without querying anything.
            return ClsUtils.isConnect(device);
        }
        return false;
    }
	// 进行连接
    public boolean connect(String address) {
        // An existing connection short-circuits to true without touching the proxy.
        if (isConnected(address)) {
            return true;
        }

        BluetoothDevice device = mDeviceMap.get(address);
        if (device != null) {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {    //已经配对
                try {
                    // The A2DP connect method is looked up and invoked by reflection; a null proxy
                    // or missing method ends in the catch, and the method returns false.
                    Method localMethod = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                    Boolean ret = (Boolean) localMethod.invoke(mA2dpService, device);
                    if (ret != null) {
                        return ret.booleanValue();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {    // 未配对
                try {
                    // For an unbonded device, connect only starts pairing and returns that result,
                    // so the caller must call connect again once bonding finishes.
                    return ClsUtils.createBond(BluetoothDevice.class, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
	//断开连接
    public boolean disconnect(String address) {
        // Unknown or already disconnected addresses count as success.
        if (!isConnected(address)) {
            return true;
        }

        BluetoothDevice device = getBluetoothDevice(address);
        // Unlike connect, this checks the proxy for null before reflecting, so a missing proxy
        // returns false without an exception.
        if (mA2dpService != null && device != null) {
            try {
                Method localMethod = BluetoothA2dp.class.getMethod("disconnect", BluetoothDevice.class);
                Boolean ret = (Boolean) localMethod.invoke(mA2dpService, device);
                if (ret != null) {
                    return ret.booleanValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Wraps each event as an object with type and data, leaving data out when null, as for
     * discovery started and finished; invokeAndKeepAlive keeps the JS callback usable for later
     * events.
     */
    private void onKeepAliveCallback(String type ,Object data) {
        if (mBtCallback != null) {
            JSONObject json = new JSONObject();
            json.put("type", type);
            if (data != null) {
                json.put("data", data);
            }
            mBtCallback.invokeAndKeepAlive(json);
        }
    }


    /**
     * A null device yields an empty object, so event payloads are never null. type and bondState
     * are the raw platform integers; for example, BOND_BONDED is sent as 12. The uuids key appears
     * only when the device reports service UUIDs.
     */
    static public JSONObject convertBluetoothDevice(BluetoothDevice device) {
        JSONObject result = new JSONObject();
        if (device != null) {
            result.put("name", device.getName());
            result.put("address", device.getAddress());
            result.put("type",device.getType());
            result.put("bondState", device.getBondState());
            if (device.getUuids() != null) {
                List<String> items = new ArrayList<>();
                for (ParcelUuid uuid : device.getUuids()) {
                    items.add(uuid.toString());
                }
                result.put("uuids", items);
            }
        }
        return result;
    }
}
