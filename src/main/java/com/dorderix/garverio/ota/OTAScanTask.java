/*
 * Starts a BLE scan for the uni-app side and forwards connection events to its JS callback.
 * doInBackground checks the macAddress parameter, drops an existing connection to that address,
 * and initializes BLEControl with this task as its connection listener. It then restarts scanning
 * and returns null. From then on, messages come from the listener methods, which wrap device
 * details or errors in a Result and send them through publishProgress. Every delivery uses
 * invokeAndKeepAlive, so one callback receives many messages.
 */
package com.dorderix.garverio.ota;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.jalbetix.ota.ble.DeviceObjBLE;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.cmd_const.ImageSignature;
import com.dorderix.garverio.ble.BLEConnStateListener;
import com.dorderix.garverio.ble.BLEControl;
import com.dorderix.garverio.ble.BLEManager;
import com.dorderix.garverio.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.ref.SoftReference;

public class OTAScanTask extends AsyncTask<JSONObject, Result, Result> implements BLEConnStateListener {
    protected SoftReference<Context> mContext;
    protected SoftReference<UniJSCallback> mCallback;

    public OTAScanTask(Context context, UniJSCallback callback) {
        mContext = new SoftReference<>(context);
        mCallback = new SoftReference<>(callback);
    }

    @Override
    protected Result doInBackground(JSONObject... jsonObjects) {
        if (jsonObjects == null || jsonObjects.length == 0)
            return new Result(false, "参数错误");

        JSONObject params = jsonObjects[0];
        if (params == null || params.isEmpty())
            return new Result(false, "参数为空");

        // The address is required; with an empty address no BLE call is made.
        final String macAddress = params.getString("macAddress");
        if (TextUtils.isEmpty(macAddress))
            return new Result(false, "macAddress不能为空");

        if (mContext.get() == null)
            return new Result(false, "Context错误");

        // Disconnects an existing connection to this address and waits 2 s before the scan; an
        // interrupted wait is only printed.
        if (BLEManager.getInstance().isConnected(mContext.get(), macAddress)) {
            BLEManager.getInstance().disconnect(macAddress);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // init runs before the listener is set and before the GRS connection state is read.
            BLEControl.getBLEControl().init(mContext.get());
            BLEControl.getBLEControl().setBLEConnStateListener(this);
            // An existing pair connection is also dropped, with another 2 s pause.
            if (BLEControl.getBLEControl().isGRSConnected()) {
                BLEControl.getBLEControl().disconnect();
                Thread.sleep(2000);
            }
            // Stops any scan still running before starting a new one with -60.
            BLEControl.getBLEControl().stopScanLeDevice();
            BLEControl.getBLEControl().scanLeDevice(mContext.get(), -60);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while setting up becomes a failure result carrying the exception
            // message.
            return new Result(false, "扫描蓝牙异常", e.getMessage());
        }
        // Null means nothing to report yet, and onPostExecute skips it.
        return null;
    }

    @Override
    public void onDataCallback(String address, byte[] data) {

    }

    /**
     * Gathers device details after a connection and publishes them as one message. Each device
     * query has its own try, so a failing query leaves its value null or 0 while the other queries
     * still run.
     */
    @Override
    public void onGRSConnected() {
        JSONObject data = new JSONObject();
        DeviceObjBLE deviceLeft = BLEControl.getBLEControl().getDeviceLeft();
        if (BLEControl.getBLEControl().isStereoOnly()) {
            String stereo_version = null;
            try {
                stereo_version = deviceLeft.readCustomer_Defined_Version(ImageSignature.MCU_Code);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stays 0 if the battery query throws, so 0 here can mean the query failed.
            int stereo_battery = 0;
            try {
                stereo_battery = deviceLeft.send_OTA_CMD_GET_BATTERY();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The "type" field tells the JS side which key set follows: stereo keys here,
            // left/right keys below.
            data.put("type", "Stereo Connected");
            data.put("Device Name", deviceLeft.Name);
            data.put("Device Address", deviceLeft.Address);
            data.put("Device Version", stereo_version);
            data.put("Device Battery", stereo_battery);
            data.put("Device RSSI", deviceLeft.RSSI);
        } else {
            DeviceObjBLE deviceRight = BLEControl.getBLEControl().getDeviceRight();
            String left_version = null;
            try {
                left_version = deviceLeft.readCustomer_Defined_Version(ImageSignature.MCU_Code);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int left_battery = 0;
            try {
                left_battery = deviceLeft.send_OTA_CMD_GET_BATTERY();
            } catch (Exception e) {
                e.printStackTrace();
            }
            GRS_STATUS2 left_status2 = null;
            try {
                left_status2 = deviceLeft.send_OTA_CMD_GRS_STATUS2();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String right_version = null;
            try {
                right_version = deviceRight.readCustomer_Defined_Version(ImageSignature.MCU_Code);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int right_battery = 0;
            try {
                right_battery = deviceRight.send_OTA_CMD_GET_BATTERY();
            } catch (Exception e) {
                e.printStackTrace();
            }
            GRS_STATUS2 right_status2 = null;
            try {
                right_status2 = deviceRight.send_OTA_CMD_GRS_STATUS2();
            } catch (Exception e) {
                e.printStackTrace();
            }

            data.put("type", "GRS Connected");
            // Left keys contain two spaces so they line up with the Right keys; the JS side must
            // use these exact strings.
            data.put("Device Left  Name", deviceLeft.Name);
            data.put("Device Right Name", deviceRight.Name);
            data.put("Device Left  Address", deviceLeft.Address);
            data.put("Device Right Address", deviceRight.Address);
            data.put("Device Left  Version", left_version);
            data.put("Device Right Version", right_version);
            data.put("Device Left  Battery", left_battery);
            data.put("Device Right Battery", right_battery);
            data.put("Device Left  GRS Status", left_status2);
            data.put("Device Right GRS Status", right_status2);
            data.put("Device Left  RSSI", deviceLeft.RSSI);
            data.put("Device Right RSSI", deviceRight.RSSI);
        }
        // Sent as success even if some queries failed and left null or 0 values.
        publishProgress(new Result(true, "设备连接成功", data));

    }

    @Override
    public void onGRSConnectFail(Exception e) {
        // Failures are reported as progress messages with success false, so the callback stays
        // open for later events.
        publishProgress(new Result(false, "设备连接失败", e.getMessage()));
    }

    @Override
    public void onScanFail(String msg) {
        publishProgress(new Result(false, "扫描设备失败", msg));
    }

    @Override
    public void onBLEDisconnected(String address) {
        publishProgress(new Result(false, "设备断开连接", address));
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        // Only a non-null result, meaning a setup error, is forwarded.
        if (result != null && mCallback.get() != null)
            mCallback.get().invokeAndKeepAlive(result);
    }

    @Override
    protected void onProgressUpdate(Result... results) {
        super.onProgressUpdate(results);
        // Only the first result of each update is forwarded.
        if (results == null || results.length <= 0)
            return;
        if (mCallback.get() != null)
            mCallback.get().invokeAndKeepAlive(results[0]);
    }
}
