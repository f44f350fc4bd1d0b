/*
 * Exposes the BLE features to uni-app JavaScript, mostly by forwarding to the BLEManager
 * singleton, and also to the OTA tasks and PermissionUtil. JavaScript number arrays arrive as
 * shorts, and each one is cut to its low 8 bits before writing. connect validates the MAC address
 * and then runs on a background AsyncTask. Methods marked uiThread = false return their value to
 * JavaScript directly.
 */
package com.dorderix.garverio.ble;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorderix.garverio.model.Result;
import com.dorderix.garverio.ota.OTABLETask;
import com.dorderix.garverio.ota.OTAScanTask;
import com.dorderix.garverio.util.PermissionUtil;
import com.garverio.equtils.EQUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class BLEModule extends UniModule {

    /**
     * Passes permission results on to PermissionUtil so the listener registered by
     * checkLocationPermission can complete.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod
    public void checkLocationPermission(final UniJSCallback jsCallback) {
        // When the context is not an Activity, no permission request is made and the callback is
        // never invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("result", result);
                        obj.put("msg", msg);
                        jsCallback.invoke(obj);
                    }
                }
            });
        }
    }

    @UniJSMethod
    public void setBLECallback(UniJSCallback callback) {
        // Only the first call's context is kept by BLEManager; later calls replace just the
        // callback.
        BLEManager.getInstance().setBLECallback(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void startScan(String filter, UniJSCallback callback) {
        // BLEManager invokes the scan callback without a null check, so a call without one is
        // ignored here.
        if (callback == null) {
            return;
        }
        BLEManager.getInstance().startScan(filter, callback);
    }

    @UniJSMethod
    public void stopScan() {
        BLEManager.getInstance().stopScan();
    }

    @UniJSMethod(uiThread = false)
    public boolean isConnected(String address) {
        return BLEManager.getInstance().isConnected(mUniSDKInstance.getContext(), address);
    }

    @UniJSMethod
    public void connect(final String address, final UniJSCallback callback) {
        // The address must be a 17-character MAC of six hex pairs separated by '/', whitespace or
        // ':'; without a callback a wrong one is dropped unreported.
        if (!TextUtils.isEmpty(address) && address.length() == 17 && address.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            // Runs the connect work off the UI thread; the callback reports the result
            // asynchronously.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    BLEManager.getInstance().connect(mUniSDKInstance.getContext(), address, callback);
                    return null;
                }
            }.execute();
        } else if (callback != null) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不正确！"));
        }
    }

    @UniJSMethod
    public void disconnect(String address) {
        BLEManager.getInstance().disconnect(address);
    }

    @UniJSMethod(uiThread = false)
    public JSONArray getConnectedDevices(String address) {
        return BLEManager.getInstance().getConnectedDevices();
    }

    /**
     * Masks each short to its low byte, so 0x1FF and -1 both become 0xFF. The bytes are then sent
     * with the writeHAData framing.
     */
    @UniJSMethod
    public void write(String address, short[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) (data[i] & 0xff);
        }
        BLEManager.getInstance().writeHAData(address, bytes);
    }

    /**
     * Same byte conversion as write, but the bytes are sent without a header.
     */
    @UniJSMethod
    public void writeData(String address, short[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) (data[i] & 0xff);
        }
        BLEManager.getInstance().writeData(address, bytes);
    }

    @UniJSMethod
    public void writeMMIData(String address, short type, short[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) (data[i] & 0xff);
        }

        // The type is cut to its low byte the same way as the data.
        BLEManager.getInstance().writeMMIData(address, (byte) (type & 0xff), bytes);
    }

    @UniJSMethod(uiThread = false)
    public int[] convertEQ(double[] eq) {
        return EQUtils.getInstance().convertEQ(eq);
    }

    /**
     * Runs the OTA scan task with the given options; calls without a callback are ignored.
     */
    @UniJSMethod
    public void connectOTA(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        OTAScanTask task = new OTAScanTask(mUniSDKInstance.getContext(), callback);
        task.execute(options);
    }

    /**
     * Runs the OTA transfer task with the given options; calls without a callback are ignored.
     */
    @UniJSMethod
    public void doOTA(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        OTABLETask task = new OTABLETask(mUniSDKInstance.getContext(), callback);
        task.execute(options);
    }

    @UniJSMethod
    public void resetOTA(final UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // Reports success once the disconnect call returns, whatever state the OTA connection was
        // in.
        BLEControl.getBLEControl().disconnect();
        callback.invoke(new Result<>(true, "重置OTA成功"));
    }

    /**
     * 恢复出厂默认App状态
     *
     * @param address  设备地址
     * @param callback 回调接口
     */
    @UniJSMethod
    public void reset(String address, UniJSCallback callback) {
        // Without a callback nothing is reported, so the call is ignored. An empty address fails
        // at once, and the connection check is done by BLEManager.reset.
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(address)) {
            callback.invoke(new Result<>(false, "地址不能为空"));
            return;
        }
        BLEManager.getInstance().reset(address, callback);
    }
}
