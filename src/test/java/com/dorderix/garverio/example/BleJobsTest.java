/*
 * Drives the BLE module through the test host's text command lines and checks what reaches each
 * callback name. Each test first sets up the simulated phone (feature flag, radio state,
 * advertising devices), then calls module methods with a callback id, then reads results back with
 * answers(id) or last(id). The helpers build shared setup: connectBoth is only used after
 * phoneWithEarbuds has registered the two earbuds. The last test builds a DeviceObjBLE directly,
 * outside the host, to check how it cuts writes into chunks.
 */
package com.dorderix.garverio.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalbetix.ota.ble.DeviceObjBLE;
import com.jalbetix.ota.ble.ICommander;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** BLE scan, connect, data, OTA and factory reset through BLEModule, with the earbud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest extends HostTestBase {
    /**
     * Left earbud address. R differs from it only in the last byte, and both are pasted into the
     * command strings as they stand.
     */
    private static final String L = "11:22:33:44:55:01";
    private static final String R = "11:22:33:44:55:02";

    /**
     * Turns on the BLE feature and the radio, registers two earbuds whose names start with AW plus
     * a speaker whose name does not, and routes module events to the "ble" callback. Only the left
     * earbud carries the extra colon field, whose bytes 01..06 the scan test later sees reversed
     * as realMac 06:05:04:03:02:01; the right one has none and gets a null realMac.
     */
    private void phoneWithEarbuds() throws Exception {
        run("ble-feature on", "bluetooth on", "ble-device AW-Bud-L " + L + " -50 2019:010203040506",
                "ble-device AW-Bud-R " + R + " -55", "ble-device Speaker 66:55:44:33:22:11 -40",
                "BLEModule setBLECallback [\"ble\"]");
    }

    /**
     * Connects both earbuds with callbacks c1 and c2, then waits 400 so both connection answers
     * are in before a test reads them.
     */
    private void connectBoth() throws Exception {
        run("BLEModule connect [\"" + L + "\", \"c1\"]", "BLEModule connect [\"" + R + "\", \"c2\"]", "wait 400");
    }

    /**
     * Returns the payload of the index-th onReceiveData event on the "ble" callback, decoded from
     * its Base64 data field. Only those events are counted, in arrival order, and an index past
     * the last one throws from the array access.
     */
    private byte[] received(int index) {
        JSONObject event = (JSONObject) answers("ble").stream().filter(o -> "onReceiveData".equals(((JSONObject) o).get("type")))
                .toArray()[index];
        return Base64.getDecoder().decode(event.getJSONObject("data").getString("data"));
    }

    @Test
    public void scanFindsNamedDevicesWithRealMacUntilStopOr30s() throws Exception {
        phoneWithEarbuds();
        // The first startScan runs with the radio off and gets only an error answer. s1 filters by
        // AW, so the speaker is left out.
        run("bluetooth off", "BLEModule startScan [\"AW\", \"s0\"]", "bluetooth on", "BLEModule startScan [\"AW\", \"s1\"]");
        assertEquals("请先开启蓝牙", last("s0").get("data"));
        List<Object> s1 = answers("s1");
        assertEquals("onDiscoveryStarted", ((JSONObject) s1.get(0)).get("msg"));
        // One start answer plus one per earbud gives three, with the left earbud first.
        assertEquals(3, s1.size());
        JSONObject left = ((JSONObject) s1.get(1)).getJSONObject("data");
        assertEquals("06:05:04:03:02:01", left.get("realMac"));
        assertNull(((JSONObject) s1.get(2)).getJSONObject("data").get("realMac"));
        run("BLEModule stopScan");
        assertEquals("onDiscoveryFinished", last("s1").get("msg"));
        // An empty filter, so every device the scanner reports is answered on s2.
        run("BLEModule startScan [\"\", \"s2\"]");
        // a device whose advertisement has no scan record
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("77:66:55:44:33:22"), null, -70, 0));
        }
        // 29000 is just under the 30 s limit: five answers are in and none of them is the finish,
        // which only the next 1000 brings.
        run("advance 29000");
        assertEquals(5, answers("s2").size());
        run("advance 1000");
        assertEquals("onDiscoveryFinished", last("s2").get("msg"));
        // Bluetooth turned off during a scan: the timeout still ends it
        run("BLEModule startScan [\"\", \"s3\"]", "bluetooth off", "advance 30000");
        assertEquals("onDiscoveryFinished", last("s3").get("msg"));
    }

    @Test
    public void connectCheckListAndDisconnect() throws Exception {
        phoneWithEarbuds();
        // An address that is not a full colon-separated MAC is refused with an error message on
        // its own callback.
        run("BLEModule connect [\"11-22-33\", \"bad\"]");
        assertEquals("蓝牙MAC地址不正确！", last("bad").get("msg"));
        connectBoth();
        assertEquals("连接成功", last("c1").get("msg"));
        assertEquals(L, last("c1").getJSONObject("data").get("address"));
        run("BLEModule connect [\"" + L + "\", \"again\"]", "wait 300", "BLEModule isConnected [\"" + L + "\"]",
                "BLEModule getConnectedDevices [\"\"]");
        assertEquals("当前设备已连接", last("again").get("msg"));
        // Return values are collected under "Module.method". Index 0 is the first call's result,
        // and index 1 is the second call's, made after the disconnect.
        assertEquals(true, answers("BLEModule.isConnected").get(0));
        assertEquals(2, ((JSONArray) answers("BLEModule.getConnectedDevices").get(0)).size());
        run("BLEModule disconnect [\"" + L + "\"]", "BLEModule isConnected [\"" + L + "\"]");
        // The disconnect is reported on the shared "ble" callback, not on a per-call one.
        assertEquals("onDisconnected", last("ble").get("type"));
        assertEquals(false, answers("BLEModule.isConnected").get(1));
    }

    @Test
    public void writesAreFramedAndTheEchoReachesThePage() throws Exception {
        phoneWithEarbuds();
        connectBoth();
        // Five writes go out: a framed write to L, a raw write to R, a framed MMI write, then an
        // empty raw write and an empty MMI write. The connected earbuds echo what they receive.
        run("BLEModule write [\"" + L + "\", [1, 2, 256]]", "BLEModule writeData [\"" + R + "\", [170, 187]]",
                "BLEModule writeMMIData [\"" + L + "\", 261, [9, 8]]", "BLEModule writeData [\"" + L + "\", []]",
                "BLEModule writeMMIData [\"" + L + "\", 1, []]");
        // 256 keeps only its low byte, so the payload is 1, 2, 0. The 0, 3 in front of it is the
        // payload length, which follows three header bytes.
        assertArrayEquals(new byte[]{0x50, 0x41, 0x0B, 0, 3, 1, 2, 0}, received(0));
        // writeData sends the bytes as given, with no header: 170 and 187 arrive as 0xAA and 0xBB.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB}, received(1));
        // The MMI frame has the same first two bytes and a different third. The 0, 5 that follows
        // counts the five bytes after it.
        assertArrayEquals(new byte[]{0x50, 0x41, 0x07, 0, 5, 0x08, 0, 5, 9, 8}, received(2));
        // Only three echoes arrive: neither empty write produced a received frame.
        assertEquals(3, answers("ble").stream().filter(o -> "onReceiveData".equals(((JSONObject) o).get("type"))).count());
    }

    @Test
    public void factoryResetSendsItsCommandOnlyToAConnectedDevice() throws Exception {
        phoneWithEarbuds();
        // r0 has no address and r1 names an earbud that is not yet connected. Each is refused with
        // its own message.
        run("BLEModule reset [\"\", \"r0\"]", "BLEModule reset [\"" + L + "\", \"r1\"]");
        assertEquals("地址不能为空", last("r0").get("msg"));
        assertEquals("该设备未连接", last("r1").get("msg"));
        connectBoth();
        run("BLEModule reset [\"" + L + "\", \"r2\"]");
        // the factory reset frame is blank in the plugin's code, so the earbud cannot answer it
        assertEquals("no_response", last("r2").get("msg"));
    }

    @Test
    public void otaConnectToAStereoEarbudEndsInNoResponse() throws Exception {
        // The permission check is answered with grant before connectOTA is called. After 4500 the
        // attempt has ended in failure, and its data joins the disconnect and no-response reasons
        // with CR LF.
        run("ble-feature on", "bluetooth on", "BLEModule checkLocationPermission [\"p\"]", "grant",
                "ble-device AW-Bud " + L + " -50 0x07E3:0102", "BLEModule connectOTA [{\"macAddress\": \"" + L + "\"}, \"ota\"]",
                "wait 4500");
        assertEquals("设备连接失败", last("ota").get("msg"));
        assertEquals("BLE disconnected\r\nNo response", last("ota").get("data"));
        // Exactly one GATT connection was opened, to the requested address.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(L)).getBluetoothGatts().size());
        // resetOTA still succeeds after the failed attempt.
        run("BLEModule resetOTA [\"reset\"]");
        assertEquals("重置OTA成功", last("reset").get("msg"));
    }

    @Test
    public void otaConnectNeedsAnAddressAndADevice() throws Exception {
        // ota0 has no macAddress. ota1 and ota2 ask for an address that no registered device
        // advertises, and 21500 runs past the 20 s limit.
        run("ble-feature on", "bluetooth on", "BLEModule checkLocationPermission [\"p\"]", "grant",
                "BLEModule connectOTA [{\"name\": \"x\"}, \"ota0\"]", "BLEModule connectOTA [{\"macAddress\": \"" + L + "\"}, \"ota1\"]",
                "BLEModule connectOTA [{\"macAddress\": \"" + L + "\"}, \"ota2\"]", "wait 21500");
        assertEquals("macAddress不能为空", last("ota0").get("msg"));
        // the second scan replaced the first one, and still gives up after 20 s
        assertEquals("扫描设备失败", last("ota2").get("msg"));
    }

    @Test
    public void otaPairsTwoAddressesThatDifferBy0x1000000() throws Exception {
        // Three devices whose addresses differ only in the third byte (0x55, 0x57, 0x58);
        // connectOTA asks for the 0x55 one.
        run("ble-feature on", "bluetooth on", "BLEModule checkLocationPermission [\"p\"]", "grant",
                "ble-device A 33:44:55:66:77:01 -50", "ble-device B 33:44:57:66:77:01 -50", "ble-device C 33:44:58:66:77:01 -50",
                "BLEModule connectOTA [{\"macAddress\": \"33:44:55:66:77:01\"}, \"ota\"]", "wait 8500");
        // The requested address itself gets no GATT connection, while the 0x57 and 0x58 devices
        // each get one.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("33:44:55:66:77:01")).getBluetoothGatts().size());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("33:44:57:66:77:01")).getBluetoothGatts().size());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("33:44:58:66:77:01")).getBluetoothGatts().size());
        // Even with two links opened, the attempt ends with the same disconnected, no-response
        // data as the single-earbud case.
        assertEquals("BLE disconnected\r\nNo response", last("ota").get("data"));
    }

    @Test
    public void doOtaReadsTheImagesThenNeedsAConnection() throws Exception {
        // u0 has an empty list, u1 names a file that does not exist, and u2 names the left zip and
        // right image that TestImages.main writes into example/.
        run("BLEModule doOTA [{\"files\": []}, \"u0\"]", "BLEModule doOTA [{\"files\": [\"example/missing.zip\"]}, \"u1\"]",
                "BLEModule doOTA [{\"files\": [\"example/left.zip\", \"example/right.img\"]}, \"u2\"]", "wait 600");
        assertEquals("files文件不能为空", last("u0").get("msg"));
        assertEquals("files文件不正确或不存在，请检查", last("u1").get("msg"));
        JSONObject info = (JSONObject) answers("u2").get(0);
        assertEquals("镜像信息", info.get("msg"));
        assertEquals("1.2.3.0", info.getJSONObject("data").getJSONObject("left").get("version"));
        assertEquals("right.img", info.getJSONObject("data").getJSONObject("right").get("fileName"));
        // With no device connected, the last u2 answer is No Connection.
        assertEquals("No Connection", last("u2").get("msg"));
    }

    @Test
    public void deviceObjectSplitsFramesToTheMtu() throws Exception {
        // Records the length of every chunk the device object hands to the commander's write.
        List<Integer> sizes = new ArrayList<>();
        DeviceObjBLE device = new DeviceObjBLE(new ICommander() {
            @Override
            public boolean write(byte[] data, String label, int id) {
                sizes.add(data.length);
                // Returning true reports each chunk as sent.
                return true;
            }

            // The three priority requests do nothing; this test only watches writes.
            public void requestConnectionPriority_BALANCED() {
            }

            public void requestConnectionPriority_HIGH() {
            }

            public void requestConnectionPriority_LOW_POWER() {
            }
        }, 0);
        // 50 bytes split as 20 + 20 + 10, and the next 20 bytes go as one chunk. Each write is cut
        // into pieces of at most 20 bytes, with the remainder last.
        device.write(new byte[50], "t");
        device.write(new byte[20], "t");
        assertEquals(List.of(20, 20, 10, 20), sizes);
    }
}
