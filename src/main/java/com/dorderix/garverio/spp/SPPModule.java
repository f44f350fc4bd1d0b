package com.dorderix.garverio.spp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorderix.garverio.ota.OTATask;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uni-app module exposing SPP links and the SPP firmware update to JS; calls hand on to the
 * SPPManager singleton, which also fires every event as the global event "onSPPEvent".
 */
public class SPPModule extends UniModule {

    /**
     * The instance is set on every call, so the singleton fires events through the module used
     * last.
     */
    private SPPManager manager() {
        SPPManager manager = SPPManager.getInstance();
        manager.setUniSDKInstance(mUniSDKInstance);
        return manager;
    }

    @UniJSMethod
    public void setSPPCallback(UniJSCallback callback) {
        manager().setSPPCallback(callback);
    }

    @UniJSMethod
    public void connectSPP(String address, String sppUuid) {
        manager().connectSPP(address, sppUuid);
    }

    @UniJSMethod
    public void closeSPP(String address) {
        manager().closeSPP(address);
    }

    @UniJSMethod(uiThread = false)
    public boolean isConnectedSPP(String address) {
        return manager().isConnectedSPP(address);
    }

    /**
     * JS numbers come in as shorts; only the low 8 bits are kept, as in BLEModule.
     */
    @UniJSMethod
    public void write(String address, short[] data) {
        // Empty or null data is dropped without reaching the manager.
        if (data == null || data.length == 0) {
            return;
        }
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Only the low byte is kept, so 300 gives 0x2C and -1 gives 0xFF.
            bytes[i] = (byte) (data[i] & 0xff);
        }
        manager().write(address, bytes);
    }

    @UniJSMethod(uiThread = false)
    public JSONArray getConnectedDevices() {
        return manager().getConnectedDevices();
    }

    /**
     * Firmware update over the SPP link of options.macAddress, from options.leftFile and
     * options.rightFile.
     */
    @UniJSMethod
    public void doOTA(JSONObject options, UniJSCallback callback) {
        // Without a callback no update starts, since progress and the result can only go there.
        if (callback == null) {
            return;
        }
        // Each call starts its own task.
        new OTATask(callback).execute(options);
    }
}
