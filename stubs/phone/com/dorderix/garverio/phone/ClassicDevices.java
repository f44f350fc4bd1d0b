// Stand-in for classic Bluetooth devices (earbuds with A2DP and an SPP port; devices are not to be had
// here), on Robolectric's Bluetooth: a device is bonded, or is found by discovery (the discovery
// started, found and finished broadcasts); bonding sends its bond-state broadcasts; A2DP connect and
// disconnect send their connection-state broadcasts; an RFCOMM socket to it connects and sends back
// whatever it is sent.
package com.dorderix.garverio.phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ClassicDevices {
    /** How long a discovery runs before it finishes by itself, as on a phone. */
    private static final long DISCOVERY_MS = 12000;
    private static final Map<String, BluetoothDevice> DEVICES = new LinkedHashMap<>();
    private static final Set<BluetoothDevice> BONDED = new LinkedHashSet<>();
    private static final Object DISCOVERY = new Object();

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** A new phone: no devices, and its A2DP profile service ready. */
    public static void reset() {
        DEVICES.clear();
        BONDED.clear();
        BluetoothA2dp a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(BluetoothAdapter.class, adapter()));
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    }

    public static void add(String name, String address, boolean bonded) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        DEVICES.put(address, device);
        if (bonded) setBond(device, BluetoothDevice.BOND_BONDED, false);
    }

    private static void setBond(BluetoothDevice device, int state, boolean broadcast) {
        shadowOf(device).setBondState(state);
        if (state == BluetoothDevice.BOND_BONDED) BONDED.add(device);
        if (state == BluetoothDevice.BOND_NONE) BONDED.remove(device);
        shadowOf(adapter()).setBondedDevices(new LinkedHashSet<>(BONDED));
        if (broadcast) {
            // Android's bond broadcast also carries EXTRA_PREVIOUS_BOND_STATE; this one has only
            // the device and the new state.
            send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
    }

    /** The phone's adapter: discovery finds the devices that are not bonded. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean ok = super.startDiscovery();
            if (ok) {
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                for (BluetoothDevice device : DEVICES.values()) {
                    if (!BONDED.contains(device)) {
                        // Only unbonded devices are reported here, all at once and before
                        // startDiscovery returns; Android's discovery also reports bonded devices
                        // in range, one by one as it hears them.
                        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                    }
                }
                handler.removeCallbacksAndMessages(DISCOVERY);
                handler.postAtTime(this::cancelDiscovery, DISCOVERY, android.os.SystemClock.uptimeMillis() + DISCOVERY_MS);
            }
            return ok;
        }

        @Implementation
        @Override
        protected boolean cancelDiscovery() {
            boolean wasDiscovering = isDiscovering();
            boolean ok = super.cancelDiscovery();
            if (wasDiscovering) {
                handler.removeCallbacksAndMessages(DISCOVERY);
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            return ok;
        }
    }

    /** A device's side: bonding and its SPP port. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        private boolean known() {
            return DEVICES.containsKey(realDevice.getAddress());
        }

        @Implementation
        @Override
        protected boolean createBond() {
            if (!known()) return super.createBond();
            // Bonding always succeeds here, going to BOND_BONDING and then to BOND_BONDED on the
            // next main-looper turn, even for a device that is already bonded, where Android's
            // createBond returns false.
            setBond(realDevice, BluetoothDevice.BOND_BONDING, true);
            new Handler(Looper.getMainLooper()).post(() -> setBond(realDevice, BluetoothDevice.BOND_BONDED, true));
            return true;
        }

        @Implementation
        @Override
        protected boolean removeBond() {
            if (!known()) return super.removeBond();
            setBond(realDevice, BluetoothDevice.BOND_NONE, true);
            return true;
        }

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!known()) return super.createRfcommSocketToServiceRecord(uuid);
            // a socket of its own for each link (Robolectric's default hands out one shared socket)
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            echo(socket);
            return socket;
        }

        /** Sends back, on the socket's input, whatever the app writes to its output. */
        private static void echo(BluetoothSocket socket) {
            ShadowBluetoothSocket shadow = shadowOf(socket);
            InputStream written = shadow.getOutputStreamSink();
            OutputStream answer = shadow.getInputStreamFeeder();
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[256];
                boolean wasConnected = false;
                try {
                    while (!(wasConnected && !socket.isConnected())) {
                        wasConnected |= socket.isConnected();
                        int n = Math.min(written.available(), buffer.length);
                        if (n > 0) {
                            n = written.read(buffer, 0, n);
                            answer.write(buffer, 0, n);
                            answer.flush();
                        } else {
                            Thread.sleep(10);
                        }
                    }
                } catch (Exception e) {
                    // the link is gone
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** The phone's A2DP profile service. */
    @Implements(BluetoothA2dp.class)
    public static class A2dp extends ShadowBluetoothA2dp {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            if (!BONDED.contains(device)) return false;
            return setState(device, BluetoothProfile.STATE_CONNECTED);
        }

        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            return setState(device, BluetoothProfile.STATE_DISCONNECTED);
        }

        private boolean setState(BluetoothDevice device, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) addDevice(device, state);
            else removeDevice(device);
            shadowOf(device).setConnected(state == BluetoothProfile.STATE_CONNECTED);
            // Connecting jumps straight to STATE_CONNECTED; Android's A2DP first broadcasts
            // STATE_CONNECTING, and its broadcasts also carry EXTRA_PREVIOUS_STATE, which these
            // lack.
            send(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothProfile.EXTRA_STATE, state));
            return true;
        }
    }
}
