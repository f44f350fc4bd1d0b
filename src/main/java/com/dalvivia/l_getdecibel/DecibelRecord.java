/*
 * Measures microphone loudness for a uni-app page and streams one reading per interval to a
 * JavaScript callback. getDecibel stores the interval and callback, then asks PermissionX for
 * RECORD_AUDIO with this module as the listener. onResult reshapes the answer for
 * onRequestPermissionsResult, which either reports a failure or calls begin. begin starts a thread
 * that records 16-bit PCM at 44100 Hz, turns each read into a level, sends it and waits; stop
 * clears the run flag. isGetVoiceRun, audioRecord, captureThread and mJSCallback are shared by the
 * UI and capture threads, and the module's monitor guards setup in begin and teardown in the
 * thread's finally.
 */
package com.dalvivia.l_getdecibel;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DecibelRecord extends UniModule implements RequestCallback {

  String TAG = "DecibelRecord";
  private final int SAMPLE_RATE_IN_HZ = 44100;
  /**
   * The platform's minimum buffer size for this rate and format; begin uses it both to size the
   * recorder and as the length of each read.
   */
  private final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
  public static int REQUEST_CODE = 1000;
  /**
   * 是否收集音频数据中
   */
  private boolean isGetVoiceRun;
  private AudioRecord audioRecord;
  /** The capture thread that owns audioRecord now; an older one that is still waiting leaves it alone. */
  private volatile Thread captureThread;
  private final Object mLock = new Object();
  private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private UniJSCallback mJSCallback;
  /**
   * Milliseconds the capture loop waits between readings; getDecibel keeps it at 1000 or more.
   */
  private int interval = 1000;
  private  boolean isPermissionOk;


  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the first permission is checked.
    if (permissions[0].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
      // This checks the current grant state rather than grantResults; on denial the JS callback
      // gets ret false.
      if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {

        if (((FragmentActivity) mUniSDKInstance.getContext()).shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
          JSONObject object = new JSONObject();
          object.put("ret", false);
          object.put("msg", "");
          mJSCallback.invoke(object);
        } else {
          JSONObject object = new JSONObject();
          object.put("ret", false);
          object.put("msg", "");
          mJSCallback.invoke(object);
        }
      } else {
        // Granted: start capture; begin returns at once if a capture is already running.
        begin();
      }
    }
  }

  @UniJSMethod(uiThread = true)
  public void getDecibel(JSONObject options, UniJSCallback jsCallback) {
    // A missing key reads as 0 and is raised to 1000, so 200 becomes 1000 while 2500 stays 2500.
    interval = options.getIntValue("interval");
    if (interval < 1000) {
      interval = 1000;
    }
    // A running capture thread reads this field on each pass, so a new call redirects readings to
    // the new callback.
    mJSCallback = jsCallback;
    // The module is the RequestCallback, so the answer comes back through onResult.
    PermissionX.init(((FragmentActivity) mUniSDKInstance.getContext())).permissions(Manifest.permission.RECORD_AUDIO).request(this);
  }


  private synchronized void begin() {

    // A second start while running is ignored, which keeps one live recorder per module.
    if (isGetVoiceRun) {
      return;
    }
    isGetVoiceRun = true;
    // An existing recorder is reused: a thread stopped but still waiting hands it to the new one.
    // The capture thread nulls it on exit, so the next start builds a new one.
    if (audioRecord == null) {
      audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
    }

    // The loop also checks captureThread == this, so a thread that a later begin replaced ends its
    // loop.
    captureThread = new Thread() {
      @Override
      public void run() {
        try {
          audioRecord.startRecording();
          short[] buffer = new short[BUFFER_SIZE];
          while (isGetVoiceRun && captureThread == this) {
            // 页面已销毁时停止采集
            if ((mUniSDKInstance.getContext() instanceof FragmentActivity) && ((FragmentActivity) mUniSDKInstance.getContext()).isDestroyed()) {
              isGetVoiceRun = false;
              break;
            }
            //r是实际读取的数据长度，一般而言r会小于buffersize
            int r = audioRecord.read(buffer, 0, BUFFER_SIZE);
            // A long holds the sum of squared samples; each square fits in an int.
            long v = 0;
            for (int i = 0; i < r; i++) {
              v += buffer[i] * buffer[i];
            }

            // 分贝算法 12*log10(v/r)
            int db = (int) (12 * Math.log10(v / r));
            // When v/r is 0 the log is negative infinity and the cast gives Integer.MIN_VALUE, so
            // this floor turns it into 0.
            if (db < 0) {
              db = 0;
            }
            JSONObject object = new JSONObject();
            object.put("ret", true);
            object.put("msg", "");
            object.put("time", df.format(new Date()));
            object.put("db", db);
            if (mJSCallback != null) {
              // invokeAndKeepAlive leaves the callback usable for the next reading.
              mJSCallback.invokeAndKeepAlive(object);
            }
            synchronized (mLock) {
              try {
                // Nothing in this class notifies mLock, so each pass waits the full interval and
                // stop takes effect up to one interval later.
                mLock.wait(interval);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        } catch (Exception e) {
          // A start or read that fails (a busy microphone, a read of nothing) ends this capture.
          e.printStackTrace();
        } finally {
          // The recorder is released after the loop, or after a start or read that threw, and the
          // fields are reset so a later begin starts fresh; a thread that a new begin replaced
          // leaves them to its successor.
          synchronized (DecibelRecord.this) {
            if (captureThread == this) {
              isGetVoiceRun = false;
              // startRecording may have thrown, so stop is called only on a recorder that is
              // actually recording.
              if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
              }
              audioRecord.release();
              mJSCallback = null;
              audioRecord = null;
            }
          }
        }
      }
    };
    captureThread.start();
  }

  @Override
  public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
    // Granted permissions go first, then denied ones, in the array shape of the platform
    // permission callback.
    String[] permissions = new String[grantedList.size() + deniedList.size()];
    int[] grantResults = new int[grantedList.size() + deniedList.size()];

    int index = 0;
    for (int j = 0; j < grantedList.size(); j++) {
      permissions[index] = grantedList.get(j);
      grantResults[index] = PackageManager.PERMISSION_GRANTED;
      index++;
    }
    for (int j = 0; j < deniedList.size(); j++) {
      permissions[index] = deniedList.get(j);
      grantResults[index] = PackageManager.PERMISSION_DENIED;
      index++;
    }
    // The handler above does not branch on the request code.
    onRequestPermissionsResult(65671, permissions, grantResults);
  }

  @UniJSMethod(uiThread = true)
  public void stop() {
    // Only the flag is cleared here; the capture thread's finally releases the recorder and drops
    // the callback.
    isGetVoiceRun = false;
  }

}
