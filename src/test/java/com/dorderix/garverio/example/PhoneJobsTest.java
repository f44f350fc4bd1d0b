/*
 * Checks the phone-side jobs of the plugin: permission prompts, Bluetooth state reporting, EQ
 * conversion, microphone sound levels and the crash handler installed when the host starts. A
 * grant or deny line right after a call answers the prompt that call raises, and wait lines drive
 * the timing. A few tests reach Robolectric shadows directly, to grant permissions or to replace
 * the audio source. Answers are read back by callback id through HostTestBase.
 */
package com.dorderix.garverio.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Permissions, Bluetooth state, EQ, sound level and the crash reporter hook from the start. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest extends HostTestBase {

    @Test
    public void hookSetsUpCrashCaptureAtStart() {
        // Starting the host alone installs a default uncaught-exception handler from the
        // crash-reporting library's package.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.tencent.bugly"));
    }

    @Test
    public void permissionsDeniedThenGranted() throws Exception {
        // p1 is denied and p2 granted. p3 runs with the permission already held, so it is answered
        // with no grant line.
        run("BLEModule checkLocationPermission [\"p1\"]", "deny", "BLEModule checkLocationPermission [\"p2\"]", "grant",
                "BLEModule checkLocationPermission [\"p3\"]");
        assertEquals(false, last("p1").get("result"));
        assertEquals("蓝牙扫描权限被禁止啦！", last("p1").get("msg"));
        assertEquals(true, last("p2").get("result"));
        assertEquals("权限已通过", last("p3").get("msg"));
    }

    @Test
    public void permissionUtilBranches() throws Exception {
        // All four runtime permissions except coarse location are granted up front, so the check
        // still has coarse location to ask for and answers nothing yet.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.ACCESS_FINE_LOCATION");
        run("BLEModule checkLocationPermission [\"p\"]");
        assertTrue(answers("p").isEmpty());
        String[] asked = {"android.permission.ACCESS_COARSE_LOCATION"};
        // Request code 39 with empty arrays, and code 40 with a denial, both leave p unanswered.
        // Only code 39 with a denial answers p.
        host.modules.get("BLEModule").onRequestPermissionsResult(39, new String[0], new int[0]);
        host.modules.get("BLEModule").onRequestPermissionsResult(40, asked, new int[]{-1});
        assertTrue(answers("p").isEmpty());
        host.modules.get("BLEModule").onRequestPermissionsResult(39, asked, new int[]{-1});
        assertEquals("定位权限被禁止啦！", last("p").get("msg"));
        // Once coarse location is granted too, a fresh check answers true.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(asked);
        run("BLEModule checkLocationPermission [\"all\"]");
        assertEquals(true, last("all").get("result"));
    }

    @Test
    public void bluetoothStateIsReportedOnce() throws Exception {
        // The radio is off when the first callback is set, so that callback gets onBluetoothEnable
        // false. Turning the radio on afterwards sends nothing to either callback.
        run("ble-feature on", "bluetooth off", "BLEModule setBLECallback [\"ble\"]", "bluetooth on", "BLEModule setBLECallback [\"ble2\"]");
        JSONObject event = last("ble");
        assertEquals("onBluetoothEnable", event.get("type"));
        assertEquals(false, event.get("data"));
        assertTrue(answers("ble2").isEmpty());
    }

    @Test
    public void noBleFeatureIsAnError() throws Exception {
        // Without the BLE feature, setting the callback answers onError on it.
        run("ble-feature off", "BLEModule setBLECallback [\"ble\"]");
        assertEquals("onError", last("ble").get("type"));
    }

    @Test
    public void eqGainsGoThroughTheNativeLibrary() throws Exception {
        // From the second value on, each gain comes back times ten and rounded: 3.25 gives 33, 4.2
        // gives 42 and -6 gives -60.
        run("BLEModule convertEQ [[1.5, -2, 3.25, 0, 4.2, -6, 12]]");
        assertEquals(JSONArray.parseArray("[0,-20,33,0,42,-60,120]"), answers("BLEModule.convertEQ").get(0));
    }

    @Test
    public void soundLevelEverySecondUntilStopped() throws Exception {
        // mic 1000 sets the input that the level is measured from. With a 200 interval, 1500 still
        // yields only two levels, one per second.
        run("mic 1000", "DecibelRecord getDecibel [{\"interval\": 200}, \"db\"]", "grant", "wait 1500");
        List<Object> levels = answers("db");
        assertEquals(2, levels.size());
        assertEquals(72, ((JSONObject) levels.get(0)).get("db"));
        // After stop and a 1200 settle, the count must not grow over a further 1200.
        run("DecibelRecord stop", "wait 1200");
        int count = answers("db").size();
        run("wait 1200");
        assertEquals(count, answers("db").size());
    }

    @Test
    public void restartRightAfterStopKeepsOneCapture() throws Exception {
        // db is stopped and db2 is started at once. Two or three levels in 2500 means that only
        // one capture is running, not two.
        run("mic 1000", "DecibelRecord getDecibel [{\"interval\": 1000}, \"db\"]", "grant", "wait 1500",
                "DecibelRecord stop", "DecibelRecord getDecibel [{\"interval\": 1000}, \"db2\"]", "wait 2500");
        int levels = answers("db2").size();
        assertTrue(levels >= 2 && levels <= 3);
        // Stopping db2 then ends all output, as in the test above.
        run("DecibelRecord stop", "wait 1200");
        int count = answers("db2").size();
        run("wait 1200");
        assertEquals(count, answers("db2").size());
    }

    @Test
    public void microphoneThatYieldsNothingCanBeStartedAgain() throws Exception {
        // An audio source that yields no samples makes the first capture produce nothing.
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return 0;
            }
        });
        // The first capture runs on the empty source. mic 1000 then supplies input, and a second
        // getDecibel must still start and answer level 72.
        run("DecibelRecord getDecibel [{\"interval\": 1000}, \"db\"]", "grant", "wait 300", "mic 1000",
                "DecibelRecord getDecibel [{\"interval\": 1000}, \"db2\"]", "wait 300");
        assertEquals(72, last("db2").get("db"));
    }

    @Test
    public void deniedMicrophoneAnswersNoLevel() throws Exception {
        // With the microphone permission denied, db gets exactly one answer, with ret false.
        run("DecibelRecord getDecibel [{\"interval\": 1000}, \"db\"]", "deny", "wait 300");
        assertEquals(1, answers("db").size());
        assertFalse((Boolean) last("db").get("ret"));
    }
}
