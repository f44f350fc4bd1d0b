/*
 * Keeps one SPP socket per Bluetooth address for a uni-app plugin and turns socket events into JS
 * events. connectSPP looks the address up among the adapter's bonded devices, then starts an
 * SPPSocket and registers itself as its listener; write and closeSPP then act on that socket by
 * address. Every socket event, plus the manager's own device-not-found error, goes through
 * onKeepAliveCallback. That method sends a {type, data} map both to the callback set by
 * setSPPCallback and as the global "onSPPEvent" event on the SDK instance. The socket map is the
 * shared state, and entries leave it only through closeSPP or an onSPPClose event.
 */
package com.dorderix.garverio.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorderix.garverio.bt.BTManager;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SPPManager implements SPPSocket.OnSPPListener {

    private static final String TAG = SPPManager.class.getSimpleName();

    private static SPPManager instance = null;
    private AbsSDKInstance mUniSDKInstance = null;
    private UniJSCallback mSPPCallback = null;

    /**
     * Keyed by the address string exactly as callers pass it; an entry is added as soon as a
     * connection is started, before it succeeds.
     */
    private Map<String, SPPSocket> mSPPSockets = new HashMap<>();

    private SPPManager() {}

    public static SPPManager getInstance() {
        if(instance == null) {
            synchronized (SPPManager.class) {
                if(instance == null) {
                    instance = new SPPManager();
                }
            }
        }
        return instance;
    }

    public void setUniSDKInstance(AbsSDKInstance uniSDKInstance) {
        this.mUniSDKInstance = uniSDKInstance;
    }

    /**
     * Lists every socket in the map, including ones still connecting or whose connection failed,
     * as device JSON built by BTManager from each socket's device.
     */
    public JSONArray getConnectedDevices() {
        JSONArray jsonArray = new JSONArray();
        for(String key : mSPPSockets.keySet()) {
            SPPSocket sppSocket = mSPPSockets.get(key);
            JSONObject deviceJson = BTManager.convertBluetoothDevice(sppSocket.getBluetoothDevice());
            jsonArray.add(deviceJson);
        }
        return jsonArray;
    }

    /**
     * Closing any existing socket for the address first means a reconnect replaces it rather than
     * leaving two open. When the address is empty or not bonded, or the adapter is missing,
     * disabled or not STATE_ON, no socket is made. Instead an onSPPError event with errCode -1
     * carries the address and uuid.
     */
    public void connectSPP(String address, String sppUuid) {
        closeSPP(address);
        BluetoothDevice device = getConnectedDevice(address);
        if(device != null) {
            SPPSocket sppSocket = new SPPSocket();
            sppSocket.setOnSPPListener(this);
            // connect returns at once and finishes on a worker thread, so the outcome arrives
            // later as onSPPConnect or onSPPError.
            sppSocket.connect(device, sppUuid);
            mSPPSockets.put(address, sppSocket);
        } else {
            JSONObject result = new JSONObject();
            result.put("address", address);
            result.put("uuid", sppUuid);
            result.put("errCode", -1);
            onKeepAliveCallback("onSPPError", result);
        }
    }

    public void closeSPP(String address) {
        SPPSocket sppSocket = getSPPSocket(address);
        if(sppSocket != null) {
            // close() reports onSPPClose back to this manager before the listener is cleared, so
            // the close event still reaches JS; after detaching, any message the old socket's
            // handler still delivers is dropped.
            sppSocket.close();
            sppSocket.setOnSPPListener(null);
            mSPPSockets.remove(address);
        }
    }

    /**
     * False for unknown addresses and for sockets whose connection is still pending or has failed.
     */
    public boolean isConnectedSPP(String address) {
        SPPSocket sppSocket = getSPPSocket(address);
        if(sppSocket != null) {
            return sppSocket.isConnected();
        }
        return false;
    }

    public void setSPPCallback(UniJSCallback callback) {
        this.mSPPCallback = callback;
    }

    /**
     * Unknown addresses are ignored without an event; the write itself runs on a new thread, and a
     * stream failure comes back as an onSPPError with errCode -4.
     */
    public void write(String address, byte[] data) {
        SPPSocket sppSocket = getSPPSocket(address);
        if(sppSocket != null) {
            sppSocket.write(data);
        }
    }

    public SPPSocket getSPPSocket(String address) {
        return mSPPSockets.get(address);
    }

    /**
     * Returns the bonded device whose address equals the given one exactly, case included;
     * unbonded devices are never found. Any exception from the adapter calls is printed and
     * treated as not found.
     */
    private BluetoothDevice getConnectedDevice(String address) {
        if(TextUtils.isEmpty(address)) {
            Log.i(TAG, "address is null");
            return null;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter == null) {
                Log.i(TAG, "adapter is null");
                return null;
            }
            if(!adapter.isEnabled()) {
                Log.i(TAG, "adapter.isEnabled()=" + adapter.isEnabled());
                return null;
            }
            if(adapter.getState() != BluetoothAdapter.STATE_ON) {
                Log.i(TAG, "adapter.getState()=" + adapter.getState());
                return null;
            }
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            for(BluetoothDevice bondedDevice : bondedDevices) {
                String bondedAddress = bondedDevice.getAddress();
                if(address.equals(bondedAddress)) {
                    return bondedDevice;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * data is left out of the map when null, e.g. a connect event for a null device sends just
     * {type: "onSPPConnect"}.
     */
    private void onKeepAliveCallback(String type, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("type", type);
        if(data != null) {
            result.put("data", data);
        }
        if(mSPPCallback != null) {
            // Kept alive so the same JS callback can be invoked again for every later event.
            mSPPCallback.invokeAndKeepAlive(result);
        }
        if(mUniSDKInstance != null) {
            mUniSDKInstance.fireGlobalEventCallback("onSPPEvent", result);
        }
    }

    @Override
    public void onSPPConnect(BluetoothDevice device) {
        String address = null;
        if(device != null) {
            address = device.getAddress();
        }
        onKeepAliveCallback("onSPPConnect", address);
    }

    @Override
    public void onSPPClose(BluetoothDevice device) {
        String address = null;
        if(device != null) {
            address = device.getAddress();
            // Removing here keeps the map in step when the link drops on its own; when closeSPP
            // triggered the event, its own remove afterward finds nothing.
            mSPPSockets.remove(address);
        }
        onKeepAliveCallback("onSPPClose", address);
    }

    @Override
    public void onSPPError(BluetoothDevice device, int errCode) {
        JSONObject result = new JSONObject();
        if(device != null) {
            String address = device.getAddress();
            result.put("address", address);
        }
        result.put("errCode", errCode);
        onKeepAliveCallback("onSPPError", result);
    }

    @Override
    public void onReceiveData(BluetoothDevice device, byte[] data) {
        JSONObject result = new JSONObject();
        if(device != null) {
            String address = device.getAddress();
            result.put("address", address);
        }
        result.put("data", data);
        onKeepAliveCallback("onReceiveData", result);
    }

}
