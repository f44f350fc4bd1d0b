/*
 * Requests the runtime permissions that Bluetooth scanning and connecting need and reports the
 * outcome through an OnPermissionListener. requestPermissions collects only the permissions not
 * yet granted, then either reports success at once or asks the system and stores the listener. The
 * host activity must forward its permission result to onRequestPermissionsResult. That method
 * reports success, or the first denied permission with a message from getPermissionMsg. The stored
 * listener is shared singleton state, so a new request replaces one still waiting for an answer.
 */
package com.dorderix.garverio.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Tags requests from this class so onRequestPermissionsResult ignores results of other
     * requests.
     */
    private static final int PERMISSION_REQ_ID = 39;

    private static PermissionUtil instance = null;

    public static PermissionUtil getInstance() {
        if(instance == null) {
            synchronized (PermissionUtil.class) {
                if(instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    private PermissionUtil() {}

    private OnPermissionListener mPermissionListener = null;

    /**
     * A null activity skips every check and reports success, as does the case where nothing is
     * missing.
     */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        if(activity != null) {
            List<String> permissionsList = new ArrayList<>();
            // BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT are runtime permissions
            // only from Android 12 (API 31); earlier versions grant Bluetooth access at install
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
                }
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                }
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
            }
            // Location is checked on every version from API 23 up, including API 31 and later, so
            // one request there can hold up to five permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
            if (permissionsList.size() > 0) {
                // Stored only when a dialog is shown; it is not cleared after being called.
                mPermissionListener = listener;
                String[] permissions = permissionsList.toArray(new String[0]);
                ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQ_ID);
                return;
            }
        }
        if (listener != null) {
            listener.onCompleted(true, "权限已通过");
        }
    }

    /**
     * An empty result array, which Android gives when the request is interrupted, returns without
     * calling the listener. Otherwise the first denial wins: results [GRANTED, DENIED, DENIED]
     * report only permissions[1].
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PERMISSION_REQ_ID) {
            if (grantResults == null || grantResults.length <= 0) {
                return;
            }
            boolean grant = true;
            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
                if (result != PackageManager.PERMISSION_GRANTED) {
                    grant = false;
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                    }
                    break;
                }
            }
            if(grant) {
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(true, "权限已通过");
                }
            }
        }
    }

    /**
     * Fine and coarse location share one message; permissions not listed here, such as
     * BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT, get the generic message.
     */
    private String getPermissionMsg(String permission) {
        if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "存储卡写权限被禁止啦！";
        }
        else if(permission.equals(Manifest.permission.CAMERA)) {
            return "相机权限被禁止啦！";
        }
        else if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return "麦克风权限被禁止啦！";
        }
        else if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return "存储卡读权限被禁止啦！";
        }
        else if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return "定位权限被禁止啦！";
        }
        else if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return "定位权限被禁止啦！";
        }
        else if(permission.equals(Manifest.permission.BLUETOOTH)) {
            return "蓝牙权限被禁止啦！";
        }
        else if(permission.equals(Manifest.permission.BLUETOOTH_SCAN)) {
            return "蓝牙扫描权限被禁止啦！";
        }
        else {
            return "权限被禁止啦！";
        }
    }


    public interface OnPermissionListener {
        void onCompleted(boolean result, String message);
    }

}
