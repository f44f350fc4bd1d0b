/*
 * Updates a pair of earbuds' firmware over an SPP socket off the UI thread, then hands the final
 * Result to a JavaScript callback. doInBackground checks the two file paths and the MAC address,
 * sorts the parsed images into left and right, and checks versions and battery. It then asks the
 * device for its GRS status, which decides whether one image or both are written and in which
 * order. During writing, a helper thread polls the socket's loaded-byte count and publishes
 * progress Results; the underscored fields are the state it shares with the main flow.
 */
package com.dorderix.garverio.ota;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.cmd_const.GRS_STATUS;
import com.dorderix.garverio.model.Result;
import com.dorderix.garverio.spp.SPPManager;
import com.dorderix.garverio.spp.SPPSocket;
import com.dorderix.garverio.util.ReadImageFileUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;

/**
 * Input is one JSONObject holding leftFile, rightFile and macAddress; both progress and the final
 * outcome are Result objects.
 */
public class OTATask  extends AsyncTask<JSONObject, Result, Result> {
    protected UniJSCallback callback;
    /**
     * Looked up from SPPManager in doInBackground and null until then; updateProgressBar reads it
     * from its own thread.
     */
    protected SPPSocket socket = null;
    public OTATask(UniJSCallback callback){
        this.callback = callback;
    }

    /**
     * Volatile because the progress thread loops on it; clearing it lets that loop stop after its
     * current sleep.
     */
    volatile boolean _isReportProgress = false;
    double  _duration = -1.0;
    /**
     * Bytes the progress bar counts up to: both image lengths in GRS mode, one image length in
     * standalone mode.
     */
    int _total_byte_count = 0;
    /**
     * Length of the image already written in GRS mode, added to the socket's count so that
     * progress on the second earbud continues from where the first ended.
     */
    int _first_image_byte_count = 0;

    boolean _is_assets_image_mode = false;
    /**
     * These flags record how far the update got, and the catch block turns them into a message
     * naming the earbud that failed.
     */
    boolean _is_grs = false;
    boolean _is_left = false;
    boolean _is_l_ota_ok = false;
    boolean _is_r_ota_ok = false;

    @Override
    protected Result doInBackground(JSONObject... jsonObjects) {
        // Each early check returns a failure Result with its own message instead of throwing.
        if (jsonObjects == null || jsonObjects.length == 0) {
            return new Result(false, "参数错误");
        }
        JSONObject param = jsonObjects[0];
        if (param == null || param.isEmpty()) {
            return new Result(false, "参数为空");
        }
        String leftFile = param.getString("leftFile");
        if (TextUtils.isEmpty(leftFile)) {
            return new Result(false, "leftFile文件不能为空");
        }
        File file = new File(leftFile);
        // The path must exist and must not be a directory.
        if (file.isDirectory() || !file.exists()) {
            return new Result(false, "leftFile文件不正确或不存在，请检查");
        }
        String rightFile = param.getString("rightFile");
        if (TextUtils.isEmpty(rightFile)) {
            return new Result(false, "rightFile文件不能为空");
        }
        file = new File(rightFile);
        if (file.isDirectory() || !file.exists()) {
            return new Result(false, "rightFile文件不正确或不存在，请检查");
        }

        String macAddress = param.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            return new Result(false, "macAddress不能为空");
        }
        // The socket must already be open for this MAC address; no connection is made here.
        socket = SPPManager.getInstance().getSPPSocket(macAddress);
        if (socket == null || !socket.isConnected()) {
            return new Result(false, "设备未连接");
        }
        try {
            ReadImageFile leftImage = ReadImageFileUtil.readReadImageFile(leftFile);
            ReadImageFile rightImage = null;
            try {
                // The first file is taken as left unless its image reports otherwise, in which
                // case it moves to the right slot.
                if (!leftImage.isLeft()) {
                    rightImage = leftImage;
                    leftImage = null;
                }
            } catch (Exception e) {
                // a file holding a single image serves both sides
                if (leftImage.getListImageInfo().size() == 1) {
                    rightImage = leftImage;
                } else {
                    throw e;
                }
            }
            // The second file fills whichever side it reports, so the paths may come in either
            // order; two files for the same side leave the other slot null, and the check below
            // fails.
            ReadImageFile secondImage = ReadImageFileUtil.readReadImageFile(rightFile);
            try {
                if (secondImage.isLeft()) {
                    leftImage = secondImage;
                } else {
                    rightImage = secondImage;
                }
            } catch (Exception e) {
                // a file holding a single image serves both sides
                if (secondImage.getListImageInfo().size() == 1) {
                    leftImage = secondImage;
                    rightImage = secondImage;
                } else {
                    throw e;
                }
            }
            if (leftImage == null) {
                return new Result(false, "左耳文件缺失");
            } else if (rightImage == null) {
                return new Result(false, "右耳文件缺失");
            }
            // Both images are checked before anything is written; any exception thrown here
            // reaches the outer catch, and its message becomes the result.
            socket.checkImageVersionMatch(leftImage);
            socket.checkImageVersionMatch(rightImage);

            // -1 means the device did not answer; any reading below 3400 stops the update before
            // writing.
            int battery = socket.send_OTA_CMD_GET_BATTERY();
            if (battery == -1) {
                throw new Exception("设备未连接");
            } else if (battery < 3400) {
                throw new Exception("电量过低");
            }

            _total_byte_count = 0;
            // The status sets the total: GRS_L with a 200000-byte left image and a 180000-byte
            // right image gives 380000, while Standalone_L gives 200000.
            GRS_STATUS grsStatus = socket.send_OTA_CMD_GET_GRS_STATUS();
            if (grsStatus == GRS_STATUS.GRS_L || grsStatus == GRS_STATUS.GRS_R) {
                _total_byte_count = leftImage.ImageLength()
                        + rightImage.ImageLength();
            } else if (grsStatus == GRS_STATUS.Standalone_L) {
                _total_byte_count = leftImage.ImageLength();
            } else if (grsStatus == GRS_STATUS.Standalone_R) {
                _total_byte_count = rightImage.ImageLength();
            } else {
                throw new Exception("设备未连接");
            }

            _duration = -1;
            try {
                _first_image_byte_count = 0;
                _isReportProgress = true;
                _is_grs = false;
                _is_left = false;
                _is_l_ota_ok = false;
                _is_r_ota_ok = false;

                // Zeroes the socket's loaded counter before the progress thread starts, so the
                // first reading is 0 of the total.
                socket.resetCount();
                Thread thread = new Thread(this::updateProgressBar);
                thread.start();

                long startTime = System.currentTimeMillis();

                // Status is queried again to pick the side written first and to set the flags the
                // catch block reads.
                grsStatus = socket.send_OTA_CMD_GET_GRS_STATUS();
                if (grsStatus == GRS_STATUS.GRS_L) {

                    _is_left = true;
                    _is_grs = true;

                } else if (grsStatus == GRS_STATUS.GRS_R) {

                    _is_grs = true;

                } else if (grsStatus == GRS_STATUS.Standalone_L) {

                    _is_left = true;

                } else if (grsStatus == GRS_STATUS.Standalone_R) {

                }

                showUpdatingInfo(grsStatus);

                // 把图片写入到OTA区域
                if (grsStatus == GRS_STATUS.GRS_L
                        || grsStatus == GRS_STATUS.Standalone_L) {
                    // The stored length is added to later progress readings, so after the left
                    // image the bar starts at 200000 of 380000.
                    socket.writeFlashOTA2(leftImage);
                    _first_image_byte_count = leftImage.ImageLength();
                    _is_l_ota_ok = true;
                } else if (grsStatus == GRS_STATUS.GRS_R
                        || grsStatus == GRS_STATUS.Standalone_R) {
                    socket.writeFlashOTA2(rightImage);
                    _first_image_byte_count = rightImage.ImageLength();
                    _is_r_ota_ok = true;
                } else {
                    throw new Exception("设备未连接");
                }

                if (grsStatus == GRS_STATUS.GRS_L
                        || grsStatus == GRS_STATUS.GRS_R) {
                    // Resets the loaded counter for the second earbud before the handover wait;
                    // progress then reads the first image's length plus the new count, so the bar
                    // keeps climbing instead of dropping back to zero.
                    socket.resetCount();

                    // Passes 5000 to the handover command; a false reply aborts, and the catch
                    // block builds the message from the flags.
                    if (!socket.send_OTA_CMD_HANDOVER(5000)) {
                        throw new Exception("切换失败");
                    }

                    // After the handover, the status names the other earbud, which then receives
                    // its own image.
                    grsStatus = socket.send_OTA_CMD_GET_GRS_STATUS();
                    showUpdatingInfo(grsStatus);

                    if (grsStatus == GRS_STATUS.GRS_L) {
                        socket.writeFlashOTA2(leftImage);
                        _is_l_ota_ok = true;
                    } else if (grsStatus == GRS_STATUS.GRS_R) {
                        socket.writeFlashOTA2(rightImage);
                        _is_r_ota_ok = true;
                    } else {
                        throw new Exception("设备未连接");
                    }

                }

                // Elapsed milliseconds; for example, 83456 ms becomes 83.46 s after rounding.
                double duration = System.currentTimeMillis() - startTime;

                _duration = round(duration / 1000); // seconds

                _isReportProgress = false;
                // Interrupting wakes the progress thread from its sleep, and it leaves through the
                // empty InterruptedException handler.
                thread.interrupt();
                if (_duration != -1) {
                    // Example: 380000 bytes is 371.09 KB, and over 83.46 s that gives 4.45 KB/sec.
                    double data_count = round(_total_byte_count / 1024.0); //KB
                    double data_rate = round(_total_byte_count / 1024.0 / _duration); // KB/Seconds

                    String retryInfo = "";
                    retryInfo += "Time Spent : " + _duration + " sec\r\n";
                    retryInfo += "Data Amount : " + data_count + " KB\r\n";
                    retryInfo += "Speed : " + data_rate + " KB/sec\r\n";
                    // Appended after the timing lines, so the success message also carries
                    // whatever retry details the socket collected.
                    retryInfo += socket.getRetryException();

                    return new Result(true, "result",  retryInfo);
                }
            } catch (Exception e) {
                _isReportProgress = false;
                e.printStackTrace();
                // In GRS mode, the flag of the earbud already written decides the message telling
                // the user which side to update again.
                if (_is_grs) {
                    if (_is_l_ota_ok == true || _is_r_ota_ok == true) {
                        if (_is_l_ota_ok) {
                            return new Result(false, "左耳机更新成功，右耳机更新失败，请将右耳机重新开机与手机连线更新");
                        } else {

                            return new Result(false, "右耳机更新成功，左耳机更新失败，请将左耳机重新开机与手机连线更新");
                        }
                    } else {
                        return new Result(false, "更新失败，请尝试单耳机重新开机更新");
                    }
                } else if (_is_left) {
                    if (!_is_l_ota_ok) {
                        return new Result(false, "左耳机更新失败，请将左耳机重新开机与手机连线更新");
                    }
                } else {
                    if (!_is_r_ota_ok) {
                        return new Result(false, "右耳机更新失败，请将右耳机重新开机与手机连线更新");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading the images, checking versions, or querying battery and
            // status ends here with its own message.
            return new Result(false, e.getMessage());
        }
        // Reached when the inner catch returns nothing, for example when a standalone side was
        // already marked done.
        return new Result(false, "未知异常");
    }

    /**
     * Standalone statuses publish no step message; only the two GRS sides report which earbud is
     * being updated.
     */
    protected void showUpdatingInfo(GRS_STATUS status) {
        if (status == GRS_STATUS.GRS_L) {
            publishProgress(new Result(true, "step", "更新左耳机..."));
        } else if (status == GRS_STATUS.GRS_R) {
            publishProgress(new Result(true, "step", "更新右耳机..."));
        }
    }

    /**
     * Rounds to two decimals: 12.345 times 100 is 1234.5, Math.round gives 1235, and dividing back
     * gives 12.35.
     */
    double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * Runs on its own thread, publishing every 150 ms while _isReportProgress holds; current is
     * the stored first-image length plus the socket's loaded count.
     */
    void updateProgressBar() {
        try {
            while (_isReportProgress) {
                JSONObject pro = new JSONObject();
                pro.put("current", _first_image_byte_count + socket.LoadedCount());
                pro.put("total", _total_byte_count);
                publishProgress(new Result(true, "progress", pro));
                Thread.sleep(150);
            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Result s) {
        super.onPostExecute(s);
        callback.invoke(s);
    }
}
