/*
 * Forwards each JS call to the BTManager singleton, passing the SDK instance's context where the
 * manager needs it. Methods marked uiThread = false return their value to the page directly.
 */
package com.dorderix.garverio.bt;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uni-app module exposing classic Bluetooth to JS; every call hands on to the BTManager singleton.
 */
public class BTModule extends UniModule {

    /**
     * The manager is looked up on every call, so mUniSDKInstance must already be set when any
     * method runs.
     */
    private BTManager manager() {
        return BTManager.getInstance(mUniSDKInstance.getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first, then the manager receives it.
        super.onActivityResult(requestCode, resultCode, data);
        // Hands on the answer to openBluetooth's request.
        manager().onActivityResult(requestCode, resultCode, data);
    }

    @UniJSMethod
    public void setBtCallback(UniJSCallback callback) {
        manager().setBtCallback(callback);
    }

    @UniJSMethod
    public void openBluetooth(UniJSCallback callback) {
        // The callback's answer arrives later, after onActivityResult forwards the result of the
        // enable request.
        manager().openBluetooth(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod(uiThread = false)
    public boolean isEnabledBluetooth() {
        return manager().isEnabledBluetooth(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public JSONArray getBondedDevices() {
        return manager().getBondedDevices();
    }

    @UniJSMethod
    public void startScan() {
        manager().startScan();
    }

    @UniJSMethod
    public void stopScan() {
        manager().stopScan();
    }

    @UniJSMethod(uiThread = false)
    public boolean createBond(String address) {
        return manager().createBond(address);
    }

    @UniJSMethod(uiThread = false)
    public boolean removeBond(String address) {
        return manager().removeBond(address);
    }

    @UniJSMethod(uiThread = false)
    public boolean isConnected(String address) {
        return manager().isConnected(address);
    }

    @UniJSMethod(uiThread = false)
    public boolean connect(String address) {
        return manager().connect(address);
    }

    @UniJSMethod(uiThread = false)
    public boolean disconnect(String address) {
        return manager().disconnect(address);
    }
}
