/*
 * Wraps one RFCOMM Bluetooth socket: connect opens it on a worker thread, a reader thread pulls
 * incoming bytes, and write sends bytes on short-lived threads. Results reach the OnSPPListener
 * through a main-looper Handler as message codes: 0 for connected, 2 for received data, and
 * negative values for errors (-1 connect, -2 close, -3 read, -4 write). Received bytes also go to
 * the inherited onDataReceived before they are posted. The two-argument write override lets the
 * DevObjOTA base send its commands over the same stream. The stream fields and mIsReading are
 * shared by the caller, the connect thread and the reader thread.
 */
package com.dorderix.garverio.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class SPPSocket extends DevObjOTA {

    private static final String TAG = SPPSocket.class.getSimpleName();

    /**
     * Default service UUID, used when connect gets a null or empty sppUuid.
     */
    private static final String SPP_UUID = "000007E3-0000-1000-8000-00805f9b34fb";

    private BluetoothDevice mDevice = null;
    private BluetoothSocket mSocket = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    /**
     * Loop flag for ReceiveDataThread; close() clears it before closing the streams, so the
     * reader's failing read does not lead to a second close().
     */
    private boolean mIsReading = false;

    private OnSPPListener mOnSPPListener = null;
    /**
     * Runs listener calls on the main thread; messages handled after the listener is cleared are
     * dropped.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(mOnSPPListener != null) {
                if(msg.what == 0) {
                    mOnSPPListener.onSPPConnect(mDevice);
                }
                else if(msg.what == 2) {
                    mOnSPPListener.onReceiveData(mDevice, (byte[])msg.obj);
                }
                else if(msg.what < 0) {
                    mOnSPPListener.onSPPError(mDevice, msg.what);
                }
            }
            return false;
        }
    });

    @Override
    public void write(byte[] data, String msg) throws Exception {
        setTransmission(data);
        mOutputStream.write(data);
        if(_isLogTxRx) System.out.println(TAG + "[TX]" + Utils.toHexString(data, -1) + "[" + msg + "]");
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.mDevice;
    }

    public void setOnSPPListener(OnSPPListener listener) {
        this.mOnSPPListener = listener;
    }

    /**
     * Does nothing if already connected or if device is null. A malformed sppUuid makes
     * UUID.fromString throw inside the worker, which is reported as error -1 like any other
     * connect failure.
     */
    public void connect(BluetoothDevice device, String sppUuid) {
        if(mSocket != null && mSocket.isConnected()) {
            return;
        }
        if(device == null) {
            return;
        }
        this.mDevice = device;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uuidText = SPP_UUID;
                    if(!TextUtils.isEmpty(sppUuid)) {
                        uuidText = sppUuid;
                    }
                    UUID uuid = UUID.fromString(uuidText);
                    Log.i(TAG, "UUID_get=" + uuid.toString());
                    mSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
                    Log.i(TAG, "socket created");
                    // Blocks until the remote side accepts or the attempt fails, which is why all
                    // of this runs off the caller's thread.
                    mSocket.connect();
                    Log.i(TAG, "socket connect");
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();
                    Log.i(TAG, "socket open stream ok");
                    // The flag and both streams are set before the reader starts, so its first
                    // loop check sees them.
                    mIsReading = true;
                    new ReceiveDataThread().start();
                    mHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if(mSocket != null) {
                            mSocket.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(-1);
                }
            }
        }).start();
    }

    /**
     * Clears the flag first, then closes input, output and socket; closing the input ends the
     * reader's pending read. onSPPClose is called directly on the calling thread, not through the
     * handler. An IOException from any close skips the remaining steps and the close event,
     * posting -2 instead.
     */
    public void close() {
        try {
            mIsReading = false;
            if(mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if(mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if(mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            if(mOnSPPListener != null) {
                mOnSPPListener.onSPPClose(mDevice);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(-2);
        }
    }

    public boolean isConnected() {
        if(mSocket != null) {
            return mSocket.isConnected();
        }
        return false;
    }

    /**
     * Each call starts its own thread and returns at once; if no stream is open the data is
     * dropped without an error.
     */
    public void write(byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mOutputStream != null) {
                        mOutputStream.write(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(-4);
                }
            }
        }).start();
    }

    private class ReceiveDataThread extends Thread {
        @Override
        public void run() {
            // One read delivers at most 256 bytes, so a longer message arrives split across
            // several data events.
            byte[] buffer = new byte[256];
            int size = 0;
            while(mIsReading) {
                if(mInputStream == null) {
                    mIsReading = false;
                    break;
                }
                try {
                    size = mInputStream.read(buffer);
                    if(size > 0) {
                        // Copied to exactly size bytes, e.g. a 20-byte read gives a 20-byte array,
                        // so the next read into the shared buffer cannot change data already
                        // posted.
                        byte[] data = Arrays.copyOf(buffer, size);
                        // DevObjOTA commands sent over this link wait for their answers here.
                        onDataReceived(data);
                        Message message = Message.obtain();
                        message.what = 2;
                        message.obj = data;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(-3);
                    // A dropped link is closed here; after close() the flag is already false.
                    if(mIsReading) {
                        close();
                    }
                    break;
                }
            }
        }
    }


    /**
     * Implemented by SPPManager. Connect, data and error calls come through the main-looper
     * handler, while onSPPClose comes on whichever thread called close().
     */
    public interface OnSPPListener {
        public void onSPPConnect(BluetoothDevice device);
        public void onSPPClose(BluetoothDevice device);
        public void onSPPError(BluetoothDevice device, int errCode);
        public void onReceiveData(BluetoothDevice device, byte[] data);
    }

}
