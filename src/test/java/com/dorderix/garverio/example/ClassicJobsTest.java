/*
 * Exercises classic Bluetooth discovery, bonding and connection, SPP sockets and OTA over SPP
 * through the host's text commands. bt-device lines declare devices as bonded or found, bluetooth
 * lines toggle the radio, and the bt-accept or bt-decline line answers the enable prompt raised by
 * the call before it. The SPP tests also read SPPManager's singleton directly, to compare sockets
 * and to register OTA waiters; this works because HostTestBase clears that singleton before each
 * test.
 */
package com.dorderix.garverio.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorderix.garverio.spp.SPPManager;
import com.dorderix.garverio.spp.SPPSocket;
import com.jalbetix.ota.ResReadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Classic Bluetooth, SPP and OTA over SPP through BTModule and SPPModule, with the classic device
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicJobsTest extends HostTestBase {
    /**
     * Two classic device addresses: found devices in the first test, bonded ones in the SPP tests.
     */
    private static final String A = "44:55:66:77:88:02";
    private static final String B = "44:55:66:77:88:03";

    /**
     * Lists the type field of every answer on a callback, in arrival order, so a whole event
     * sequence can be compared at once.
     */
    private List<String> types(String callback) {
        return answers(callback).stream().map(o -> ((JSONObject) o).getString("type")).collect(Collectors.toList());
    }

    @Test
    public void classicBluetoothDiscoveryBondAndA2dp() throws Exception {
        // The radio is off, with one bonded car kit and two discoverable devices. startScan with
        // the radio off produces the first onError.
        run("bluetooth off", "bt-device Car-Kit 44:55:66:77:88:01 bonded", "bt-device AW " + A + " found", "bt-device AW2 " + B + " found",
                "BTModule setBtCallback [\"bt\"]", "BTModule startScan");
        assertEquals("蓝牙没有打开！", last("bt").get("data"));
        // Each openBluetooth is answered by the next line: declining returns false and accepting
        // returns true.
        run("BTModule openBluetooth [\"no\"]", "bt-decline", "BTModule openBluetooth [\"yes\"]", "bt-accept");
        assertEquals(false, answers("no").get(0));
        assertEquals(true, answers("yes").get(0));
        // Bond, connect, disconnect and unbond all act on A while the scan runs. The final
        // stopScan gives the closing onDiscoveryFinished.
        run("BTModule getBondedDevices", "BTModule startScan", "BTModule createBond [\"" + A + "\"]", "BTModule connect [\"" + A + "\"]",
                "BTModule isConnected [\"" + A + "\"]", "BTModule disconnect [\"" + A + "\"]", "BTModule removeBond [\"" + A + "\"]",
                "BTModule stopScan");
        // Only the car kit is bonded at this point, so the bonded list has one entry.
        assertEquals(1, ((JSONArray) answers("BTModule.getBondedDevices").get(0)).size());
        // Only the two found devices raise onFoundDevice. Bonding raises two bond changes, and
        // unbonding raises one more.
        assertEquals(List.of("onError", "onDiscoveryStarted", "onFoundDevice", "onFoundDevice", "onBondStateChanged", "onBondStateChanged",
                "onConnected", "onDisconnected", "onBondStateChanged", "onDiscoveryFinished"), types("bt"));
        List<Object> bt = answers("bt");
        // 11 and 12 are Android's bonding and bonded states, in that order.
        assertEquals(11, ((JSONObject) bt.get(4)).getJSONObject("data").get("bondState"));
        assertEquals(12, ((JSONObject) bt.get(5)).getJSONObject("data").get("bondState"));
        assertEquals(true, answers("BTModule.connect").get(0));
        assertEquals(true, answers("BTModule.isConnected").get(0));
    }

    @Test
    public void sppLinksSendBackAndReportOnBothChannels() throws Exception {
        // X is only found, not bonded, and its connectSPP is the one that fails with errCode -1.
        // The device echoes the write to B back.
        run("bluetooth on", "bt-device AW " + A + " bonded", "bt-device AW2 " + B + " bonded", "bt-device X 44:55:66:77:88:09 found",
                "SPPModule setSPPCallback [\"spp\"]", "SPPModule connectSPP [\"44:55:66:77:88:09\", \"\"]",
                "SPPModule connectSPP [\"" + A + "\", \"\"]", "SPPModule connectSPP [\"" + B + "\", \"\"]", "wait 300",
                "SPPModule write [\"" + B + "\", [1, 2, 255]]", "wait 300", "SPPModule isConnectedSPP [\"" + B + "\"]",
                "SPPModule closeSPP [\"" + B + "\"]", "SPPModule getConnectedDevices");
        assertEquals(-1, ((JSONObject) answers("spp").get(0)).getJSONObject("data").get("errCode"));
        assertEquals(List.of("onSPPError", "onSPPConnect", "onSPPConnect", "onReceiveData", "onSPPClose"), types("spp"));
        // Every SPP event goes both to the page's callback and out as the onSPPEvent event, with
        // the same data in the same order.
        assertEquals(answers("spp"), answers("onSPPEvent"));
        JSONObject received = ((JSONObject) answers("spp").get(3)).getJSONObject("data");
        assertEquals(B, received.get("address"));
        // 255 comes back as the byte 0xFF after the Base64 round trip.
        assertArrayEquals(new byte[]{1, 2, (byte) 255}, Base64.getDecoder().decode(received.getString("data")));
        assertEquals(true, answers("SPPModule.isConnectedSPP").get(0));
        // After B is closed, only A is left.
        assertEquals(1, ((JSONArray) answers("SPPModule.getConnectedDevices").get(0)).size());
    }

    @Test
    public void secondConnectReplacesTheSocket() throws Exception {
        run("bluetooth on", "bt-device AW " + A + " bonded", "SPPModule setSPPCallback [\"spp\"]", "SPPModule connectSPP [\"" + A + "\", \"\"]",
                "wait 200");
        SPPSocket first = SPPManager.getInstance().getSPPSocket(A);
        run("SPPModule connectSPP [\"" + A + "\", \"\"]", "wait 200");
        // The second connect builds a new socket for A. The onSPPClose between the two connects
        // shows that the old socket was closed.
        assertNotSame(first, SPPManager.getInstance().getSPPSocket(A));
        assertTrue(SPPManager.getInstance().isConnectedSPP(A));
        assertEquals(List.of("onSPPConnect", "onSPPClose", "onSPPConnect"), types("spp"));
    }

    @Test
    public void receivedBytesReachAWaitingOtaCommand() throws Exception {
        run("bluetooth on", "bt-device AW " + A + " bonded", "SPPModule connectSPP [\"" + A + "\", \"\"]", "wait 200");
        // The waiter is registered before the write, so it is already in place when the echoed
        // frame is parsed. isOTACmdOK(2000) waits up to that long for the match.
        ResReadInfo waiter = SPPManager.getInstance().getSPPSocket(A).addRRI_OTA();
        // an OTA answer frame; the device sends it back
        run("SPPModule write [\"" + A + "\", [80, 73, 1, 0, 0, 0, 0, 0, 3, 0, 6, 128, 0]]");
        assertTrue(waiter.isOTACmdOK(2000));
    }

    @Test
    public void otaOverSppSendsItsCommandsOnTheLink() throws Exception {
        String files = "\"leftFile\": \"example/left.zip\", \"rightFile\": \"example/right.img\"";
        // o0 lacks leftFile, o1 runs before any SPP link exists, and o2 runs once A is connected.
        // The 6500 wait gives o2 time to finish.
        run("bluetooth on", "bt-device AW " + A + " bonded", "SPPModule setSPPCallback [\"spp\"]",
                "SPPModule doOTA [{\"rightFile\": \"example/right.img\", \"macAddress\": \"" + A + "\"}, \"o0\"]",
                "SPPModule doOTA [{" + files + ", \"macAddress\": \"" + A + "\"}, \"o1\"]", "wait 300",
                "SPPModule connectSPP [\"" + A + "\", \"\"]", "wait 200", "SPPModule doOTA [{" + files + ", \"macAddress\": \"" + A + "\"}, \"o2\"]",
                "wait 6500");
        assertEquals("leftFile文件不能为空", last("o0").get("msg"));
        assertEquals("设备未连接", last("o1").get("msg"));
        // the storage read that the version check starts went out (and came back unanswered)
        byte[] sent = Base64.getDecoder().decode(((JSONObject) answers("spp").get(1)).getJSONObject("data").getString("data"));
        // Index 0 on spp is the connect, so index 1 is the echo of the first command o2 sent. Its
        // seventh byte is 0x23.
        assertEquals(0x23, sent[6]);
        assertEquals(false, last("o2").get("result"));
        // the page is told why
        assertEquals("OTA_CMD_STORAGE_READ fail", last("o2").get("msg"));
    }
}
