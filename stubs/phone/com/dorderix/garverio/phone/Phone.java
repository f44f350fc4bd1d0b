// Stand-in for the phone the plugin runs on (not to be had here): its Bluetooth switch, its BLE
// feature and its microphone, set up on Robolectric's Android as the start's typed lines say.
package com.dorderix.garverio.phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

public class Phone {

    /** Off, the phone offers no LE scanning either (its "scan always" setting is off). */
    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    public static void setBleFeature(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, on);
    }

    /**
     * A microphone whose every sample has the given level, with alternating sign (a square wave).
     */
    public static void setMicrophone(short level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every request is filled at once, blocking or not; a real AudioRecord delivers
                // samples at its sample rate.
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? level : -level);
                }
                return sizeInShorts;
            }
        });
    }
}
