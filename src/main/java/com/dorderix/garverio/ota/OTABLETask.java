/*
 * Runs a firmware update over BLE for either one stereo device or a left/right pair, reporting to
 * a uni-app JS callback. doInBackground loads each image path into the left, right or stereo slot,
 * publishes the image info, checks connection, battery and version, then runs the blocking
 * transfer in updateFirmware. While the transfer runs, a separate thread polls the transferred
 * byte count once a second and publishes it. _isReportProgress, _BLESynUpdate and
 * _total_byte_count are shared between the task thread and that progress thread. Progress and the
 * success summary go through onProgressUpdate, and failures through onPostExecute.
 */
package com.dorderix.garverio.ota;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.ble.BLESynUpdate;
import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.util.Utils;
import com.dorderix.garverio.ble.BLEControl;
import com.dorderix.garverio.model.Result;
import com.dorderix.garverio.util.ReadImageFileUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.lang.ref.SoftReference;

public class OTABLETask extends AsyncTask<JSONObject, Result, Result> {
    private static final String TAG = OTABLETask.class.getSimpleName();

    /**
     * Created anew for each update run and set back to null afterwards; the progress thread reads
     * it while the transfer runs.
     */
    BLESynUpdate _BLESynUpdate;
    /**
     * Byte total of the selected images, set by the pre-check; serves as the progress total and as
     * the numerator for speed.
     */
    int _total_byte_count = 0;
    /**
     * -1 means no transfer finished, so the finally block in updateFirmware reports nothing.
     */
    double _duration = -1;
    /**
     * Volatile because the task thread writes it and the progress thread reads it on every loop
     * pass.
     */
    volatile boolean _isReportProgress = false;
    /**
     * Image slots filled by doInBackground from the file type; a later file of the same kind
     * replaces an earlier one.
     */
    ReadImageFile _rif_left = null;
    ReadImageFile _rif_right = null;
    ReadImageFile _rif_stereo = null;
    /**
     * Passed as-is to BLESynUpdate.update together with the connection-priority flag below.
     */
    int _preTXCount = 2;
    boolean _isConnectionPriorityHIGH = true;
    /**
     * Both references are checked for null before use, since the task holds neither strongly.
     */
    protected SoftReference<Context> mContext;
    protected SoftReference<UniJSCallback> mCallback;

    public OTABLETask(Context context, UniJSCallback callback) {
        mContext = new SoftReference<>(context);
        mCallback = new SoftReference<>(callback);
    }

    @Override
    protected Result doInBackground(JSONObject... params) {
        if (params == null || params.length == 0)
            return new Result(false, "参数错误");

        if (mContext.get() == null)
            return new Result(false, "Context错误");

        JSONObject json_params = params[0];
        if (json_params == null || json_params.isEmpty())
            return new Result(false, "参数为空");

        // Each entry is expected to be a file path to a firmware image.
        final JSONArray files = json_params.getJSONArray("files");
        if (files == null || files.isEmpty())
            return new Result(false, "files文件不能为空");

        try {
            for (int i = 0; i < files.size(); i++) {
                String path = files.getString(i);
                // Empty entries are skipped rather than treated as an error.
                if (TextUtils.isEmpty(path))
                    continue;

                File f = new File(path);
                // A missing path or a directory ends the run with a failure result, even after
                // earlier files were loaded.
                if (f.isDirectory() || !f.exists())
                    return new Result(false, "files文件不正确或不存在，请检查");
                // A null read is turned into an exception, which the catch below reports as a
                // failure result.
                ReadImageFile rif = ReadImageFileUtil.readReadImageFile(path);
                if (rif != null) {
                    // GRS images are split by side; any other image type goes to the stereo slot.
                    if (rif.isGRS()) {
                        if (rif.isLeft()) {
                            _rif_left = rif;
                        } else {
                            _rif_right = rif;
                        }
                    } else {
                        _rif_stereo = rif;
                    }
                } else {
                    throw new Exception("镜像文件异常，请检查");
                }
            }

            // The order matters: showImageInfo rejects a run with no images, and
            // checkConnectAndImage sets _total_byte_count, which updateFirmware uses for progress
            // and speed.
            showImageInfo();

            checkConnectAndImage();

            updateFirmware();
        } catch (Exception e) {
            e.printStackTrace();
            return new Result(false, e.getMessage());
        }
        // Null tells onPostExecute there is no error; success was already published from
        // updateFirmware.
        return null;
    }

    /**
     * Builds the updater for the connected mode, starts the progress thread, and blocks in update.
     * It then powers the device off, disconnects and times the run; on failure it rethrows with
     * the GATT state prefixed to the message.
     */
    void updateFirmware() throws Exception {
        try {
            long tic1 = System.currentTimeMillis();
            _duration = -1;
            BLEControl bleControl = BLEControl.getBLEControl();
            // In stereo-only mode the stereo image is paired with the handle returned by
            // getDeviceLeft.
            if (bleControl.isStereoOnly()) {
                _BLESynUpdate = new BLESynUpdate(_rif_stereo, BLEControl.getBLEControl().getDeviceLeft());
            } else {
                _BLESynUpdate = new BLESynUpdate(_rif_left, _rif_right, BLEControl.getBLEControl().getDeviceLeft(), BLEControl.getBLEControl().getDeviceRight());
            }
            // Set before the thread starts, so the progress loop enters on its first check.
            _isReportProgress = true;
            Thread updateProgressBarTask = new Thread(this::updateProgressBar);
            updateProgressBarTask.start();

            // Blocks this task thread until the transfer finishes or throws.
            _BLESynUpdate.update(_isConnectionPriorityHIGH, _preTXCount);

            bleControl.POWER_OFF();

            bleControl.disconnect();

            long toc1 = System.currentTimeMillis();
            // Milliseconds to seconds, for example 40250 ms gives 40.25.
            _duration = (double) (toc1 - tic1) / 1000;

            _duration = Utils.round(_duration);
            // Clearing the flag and interrupting ends the progress thread at once instead of after
            // its current one-second sleep.
            _isReportProgress = false;
            updateProgressBarTask.interrupt();

            _BLESynUpdate = null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // A failed transfer ends the progress thread too, at its next check.
            _isReportProgress = false;
            // The GATT state string is prepended to the error text so the caller can see the
            // connection state at the time of failure.
            String str = BLEControl.getBLEControl().getGattConnectionState(mContext.get()) + e.getMessage();
            BLEControl.getBLEControl().disconnect();
            throw new Exception(str);
        } finally {
            // _duration is reset to -1 at the start and only set after a complete run, so a
            // failure publishes no summary.
            if (_duration != -1) {
                // For example, 524288 bytes in 40 s gives 512.0 KB and 12.8 KB/sec.
                double KB = Utils.round(_total_byte_count / 1024.0);
                double KBPerSec = Utils.round(_total_byte_count / 1024.0 / _duration);

                JSONObject data = new JSONObject();
                data.put("Time Spent", _duration + " sec");
                data.put("Data Amount", KB + " KB");
                data.put("Speed", KBPerSec + " KB/sec");

                final String str = "Time Spent : " + _duration + " sec\r\n" +
                        "Data Amount : " + KB + " KB\r\n" +
                        "Speed : " + KBPerSec + " KB/sec\r\n" +
                        BLEControl.getBLEControl().getSpecialException();

                // Success is sent as a progress update; doInBackground then returns null.
                publishProgress(new Result(true, "升级成功", data));

                Log.d(TAG, str);
            }
        }
    }

    /**
     * Publishes the version and file name of each loaded image, keyed left, right or stereo.
     */
    void showImageInfo() throws Exception {
        JSONObject json = new JSONObject();
        if (_rif_left != null) {
            JSONObject left = new JSONObject();
            left.put("version", _rif_left.getCustomerVersion(FileSystemTable.ImageName.MCU_CODE));
            left.put("fileName", _rif_left.Filename);
            json.put("left", left);
        }
        if (_rif_right != null) {
            JSONObject right = new JSONObject();
            right.put("version", _rif_right.getCustomerVersion(FileSystemTable.ImageName.MCU_CODE));
            right.put("fileName", _rif_right.Filename);
            json.put("right", right);
        }
        if (_rif_stereo != null) {
            JSONObject stereo = new JSONObject();
            stereo.put("version", _rif_stereo.getCustomerVersion(FileSystemTable.ImageName.MCU_CODE));
            stereo.put("fileName", _rif_stereo.Filename);
            json.put("stereo", stereo);
        }
        // Reached only when no slot was filled by doInBackground.
        if (json.isEmpty()) {
            throw new Exception("镜像为空");
        }
        publishProgress(new Result(true, "镜像信息", json));
    }

    /**
     * A stereo connection is checked before a pair; with neither, the run stops with "No
     * Connection".
     */
    void checkConnectAndImage() throws Exception {
        BLEControl bleControl = BLEControl.getBLEControl();
        if (bleControl.isStereoConnected()) {
            pre_check_stereo();
        } else if (bleControl.isGRSConnected()) {
            pre_check_grs();
        } else throw new Exception("No Connection");
    }

    private void pre_check_stereo() throws Exception {
        if (_rif_stereo == null) throw new Exception("Stereo Image not ready yet");
        int device_left_battery = BLEControl.getBLEControl().getDeviceStereo().send_OTA_CMD_GET_BATTERY();
        Log.e(TAG, "device_left_battery=" + device_left_battery);
        // -1 from the battery query is treated as no connection, and any reading under 3400 stops
        // the update.
        if (device_left_battery == -1) {
            throw new Exception("No Connection");
        } else if (device_left_battery < 3400) {
            throw new Exception("Battery low");
        }

        String image_file_version = _rif_stereo.getCustomerVersion(FileSystemTable.ImageName.MCU_CODE);
        String image_device_version = BLEControl.getBLEControl().getDeviceStereo().readCustomer_Defined_Version(ImageSignature.MCU_Code);
        Log.i(TAG, "image_file_version__=" + image_file_version);
        Log.i(TAG, "image_device_version=" + image_device_version);
        // Throws only when the file version is non-empty and equal to the device version. For
        // example, "1.2" against "1.2" throws, while an empty file version always proceeds.
        if (!(image_file_version.length() <= 0 || !image_file_version.equals(image_device_version)))
            throw new Exception("Update to date");

        // Sets the progress total; updateFirmware depends on this running first.
        _total_byte_count = _rif_stereo.ImageLength();
    }

    private void pre_check_grs() throws Exception {
        if (_rif_left == null || _rif_right == null)
            throw new Exception("GRS Image not ready yet");
        int left_battery = BLEControl.getBLEControl().getDeviceLeft().send_OTA_CMD_GET_BATTERY();
        Log.e(TAG, "device_left_battery=" + left_battery);
        if (left_battery == -1) {
            throw new Exception("Left No Connection");
        } else if (left_battery < 3400) {
            throw new Exception("Left Battery low");
        }
        int right_battery = BLEControl.getBLEControl().getDeviceRight().send_OTA_CMD_GET_BATTERY();
        Log.e(TAG, "device_right_battery=" + right_battery);
        if (right_battery == -1) {
            throw new Exception("Right No Connection");
        } else if (right_battery < 3400) {
            throw new Exception("Right Battery low");
        }

        String image_file_version_l = _rif_left.getCustomerVersion(FileSystemTable.ImageName.MCU_CODE);
        String image_file_version_r = _rif_right.getCustomerVersion(FileSystemTable.ImageName.MCU_CODE);
        String image_device_version_l = BLEControl.getBLEControl().getDeviceLeft().readCustomer_Defined_Version(ImageSignature.MCU_Code);
        String image_device_version_r = BLEControl.getBLEControl().getDeviceRight().readCustomer_Defined_Version(ImageSignature.MCU_Code);
        Log.i(TAG, "image_file_version_l__=" + image_file_version_l);
        Log.i(TAG, "image_device_version_l=" + image_device_version_l);
        Log.i(TAG, "image_file_version_r__=" + image_file_version_r);
        Log.i(TAG, "image_device_version_r=" + image_device_version_r);
        // Skips the update only when both sides are non-empty and match; one differing side is
        // enough to proceed.
        if (image_file_version_l.length() > 0 && image_file_version_r.length() > 0 && image_file_version_l.equals(image_device_version_l) && image_file_version_r.equals(image_device_version_r))
            throw new Exception("Update to date");

        // Progress covers both images, so the total is the sum of their lengths.
        _total_byte_count = _rif_left.ImageLength() + _rif_right.ImageLength();

    }

    /**
     * Publishes current and total bytes every second until _isReportProgress is cleared. An
     * interrupt ends the sleep and the loop, and any other exception is printed and also ends
     * reporting.
     */
    void updateProgressBar() {
        try {
            while (_isReportProgress) {
                // _BLESynUpdate is assigned before this thread starts, so it is set on the first
                // pass.
                Log.i(TAG, "updateProgressBar progressBytes=" + _BLESynUpdate.getProgressBytes());
                JSONObject data = new JSONObject();
                data.put("current", _BLESynUpdate.getProgressBytes());
                data.put("total", _total_byte_count);
                publishProgress(new Result(true, "progress", data));
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // 线程中断，退出循环
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        // Runs on the main thread and passes on the final result, which is null when the run
        // succeeded.
        super.onPostExecute(result);
        if (mCallback.get() != null)
            mCallback.get().invoke(result);
    }

    @Override
    protected void onProgressUpdate(Result... results) {
        super.onProgressUpdate(results);
        if (results == null || results.length <= 0)
            return;
        if (mCallback.get() != null)
            mCallback.get().invokeAndKeepAlive(results[0]);
    }
}
