/*
 * Runs uni-app modules on Robolectric's Android from a text script. The constructor reads the
 * plugin list from package.json, clears the simulated devices, runs the hook class and creates
 * each module. Every module shares one SDK instance whose context is a resumed FragmentActivity.
 * run() sends each line either to call(), which invokes an @UniJSMethod by reflection, or to a
 * phone or user action. Every output goes through emit(), which prints one JSON line and keeps a
 * parsed copy in out. Calls and answers end with idle(), so work posted to the main looper runs
 * before the next line is read.
 */
package com.dorderix.garverio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorderix.garverio.phone.BleEarbuds;
import com.dorderix.garverio.phone.ClassicDevices;
import com.dorderix.garverio.phone.Phone;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the uni-app runtime and the page on Robolectric's Android: reads the registration
 * (package.json), calls the hook class, creates the modules, then runs typed lines: JS calls
 * ("Module method [args as JSON]") and the user's and the phone's part (see README). Every
 * callback answer, global event and synchronous return is printed as one JSON line.
 */
public class UniAppHost {
    /**
     * Parsed copies of the emitted lines, in emit order. The list is synchronized so that emit can
     * add to it from more than one thread.
     */
    public final List<JSONObject> out = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by each plugin's "name", which is the first word of a script call. Insertion order
     * makes permission and activity results reach the modules in registration order.
     */
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    public final FragmentActivity activity;
    /**
     * Started-for-result requests taken from the shadow activity but not answered yet. They are
     * kept here because draining the shadow removes them, and a later answer may still need an
     * older request of another action.
     */
    private final List<ShadowActivity.IntentForResult> pending = new ArrayList<>();

    public UniAppHost(File packageJson) throws Exception {
        // A missing "_dp_nativeplugin" or "android" key gives null here, so the next call throws
        // NullPointerException.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(packageJson.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        // Both device lists are cleared first, so a new host starts without devices left by an
        // earlier host in the same JVM.
        BleEarbuds.reset();
        ClassicDevices.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The hook class needs a public no-argument constructor. Its onCreate gets the application
        // before the activity or any module exists.
        UniAppHookProxy hook = (UniAppHookProxy) Class.forName(android.getString("hooksClass")).getConstructor().newInstance();
        hook.onCreate(app);
        // setup() takes the activity through create, start and resume, so it is resumed before any
        // module uses it as its context.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A single instance is shared by every module: its context is the activity, and each
        // global event becomes an "event" line.
        AbsSDKInstance instance = new AbsSDKInstance() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                emit("event", eventName, params);
            }
        };
        // Each plugin entry needs "class" (with a no-argument constructor) and "name". A duplicate
        // name replaces the earlier module in the map.
        for (Object o : android.getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) o;
            UniModule module = (UniModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
            // Modules reach the context and global events only through this field, so it is set
            // before any call can use it.
            module.mUniSDKInstance = instance;
            modules.put(plugin.getString("name"), module);
        }
    }

    /** A page callback: invoke answers once and ends it, invokeAndKeepAlive keeps it. */
    class Callback implements UniJSCallback {
        /**
         * The callback's name is the text of the JSON argument given in its place.
         */
        final String name;
        boolean done;

        Callback(String name) {
            this.name = name;
        }

        @Override
        public synchronized void invoke(Object data) {
            // Once invoke has answered, both methods do nothing. invokeAndKeepAlive may emit any
            // number of times before that.
            if (done) return;
            done = true;
            emit("callback", name, data);
        }

        @Override
        public synchronized void invokeAndKeepAlive(Object data) {
            if (!done) emit("callback", name, data);
        }
    }

    /**
     * JSONObject(true) keeps key order, so a line prints as {"callback":"scan","data":...}.
     * Round-tripping through text stores a snapshot of data as it was at emit time.
     */
    void emit(String kind, String name, Object data) {
        JSONObject line = new JSONObject(true);
        line.put(kind, name);
        line.put("data", data);
        String text = line.toJSONString();
        out.add(JSON.parseObject(text));
        System.out.println(text);
    }

    /** Calls a @UniJSMethod by name, turning each JSON argument into the declared type. */
    public Object call(String module, String method, JSONArray args) throws Exception {
        // An unknown module name gives null here, and getClass then throws NullPointerException.
        UniModule target = modules.get(module);
        // Only the first public method with this name and the annotation is invoked. With
        // overloads, getMethods' order decides which one that is.
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(UniJSMethod.class)) continue;
            Type[] types = m.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Missing trailing arguments become null and extra ones are ignored. For example,
                // "BTModule connect []" passes a null address.
                Object arg = i < args.size() ? args.get(i) : null;
                // A UniJSCallback parameter takes its argument's text as a name, so ["scan"]
                // becomes Callback("scan"). A null argument stays null. Every other parameter is
                // converted to its declared generic type by fastjson.
                values[i] = types[i] == UniJSCallback.class ? (arg == null ? null : new Callback(arg.toString()))
                        : com.alibaba.fastjson.util.TypeUtils.cast(arg, types[i], null);
            }
            Object ret = m.invoke(target, values);
            // Void methods print nothing. Any other method prints a "return" line named
            // Module.method, even when the value is null.
            if (m.getReturnType() != void.class) emit("return", module + "." + method, ret);
            // Work the method posted to the main looper runs before call returns.
            idle();
            return ret;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + module + "." + method);
    }

    /** The activity the phone would show for a request, taken from those the app started. */
    private ShadowActivity.IntentForResult takeRequest(String action) {
        ShadowActivity.IntentForResult req;
        // getNextStartedActivityForResult removes each request from the shadow, so everything new
        // is kept in pending first.
        while ((req = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            pending.add(req);
        }
        // The search runs from newest to oldest, so with two permission requests "grant" answers
        // the second and leaves the first pending.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (action.equals(pending.get(i).intent.getAction())) return pending.remove(i);
        }
        return null;
    }

    /**
     * The user answers the last permission request; Android hands the answer to the activity and
     * uni-app hands it on to the modules.
     */
    public void answerPermissions(boolean grant) {
        ShadowActivity.IntentForResult req = takeRequest(PackageManager.ACTION_REQUEST_PERMISSIONS);
        // With no pending request of this action, nothing happens and nothing is printed.
        if (req == null) return;
        String[] names = req.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested permission gets the same answer; there is no partial grant.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The shadow application records the answer, so later permission checks by the modules
            // see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
            // as Android does after a first denial, the app may now explain why it asks
            for (String p : names) {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
            }
        }
        // The activity gets a RESULT_OK intent carrying the names and results extras, as Android
        // delivers a permission answer.
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Each module is also called directly with the original requestCode, in registration
        // order.
        for (UniModule m : modules.values()) {
            m.onRequestPermissionsResult(req.requestCode, names, results);
        }
        idle();
    }

    /** The user answers the request to turn Bluetooth on. */
    public void answerEnableBluetooth(boolean accept) {
        ShadowActivity.IntentForResult req = takeRequest(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (req == null) return;
        // Accepting turns the simulated adapter on before any module hears the result, so a result
        // handler that checks the adapter finds it on. Declining leaves Bluetooth as it was.
        if (accept) Phone.setBluetooth(true);
        int result = accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(activity).receiveResult(req.intent, result, null);
        for (UniModule m : modules.values()) {
            m.onActivityResult(req.requestCode, result, null);
        }
        idle();
    }

    /** Runs what the main looper holds now. */
    public void idle() {
        // advertise runs before the looper is drained. idle only runs tasks due at the current
        // looper time; delayed tasks wait for "advance".
        BleEarbuds.advertise();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass for the worker threads while the main looper keeps running. */
    public void waitFor(long ms) throws Exception {
        // Wall-clock time, not the looper clock. The loop idles every 10 ms and idles once more
        // after the deadline, so "wait 0" still idles twice and sleeps once.
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** "NAME ADDRESS RSSI [MAKER_ID:HEX]...": an earbud that advertises. */
    private void addBleDevice(String name, String rest) {
        // The words are the address, the RSSI, then MAKER_ID:HEX pairs. "0x05D6:01FF" stores key
        // 1494 with bytes {0x01, 0xFF}. decode accepts decimal or 0x ids, and a repeated id keeps
        // the last value.
        String[] w = rest.split("\\s+");
        Map<Integer, byte[]> maker = new LinkedHashMap<>();
        for (int i = 2; i < w.length; i++) {
            String[] kv = w[i].split(":");
            maker.put(Integer.decode(kv[0]), hex(kv[1]));
        }
        BleEarbuds.add(name, w[0], Integer.parseInt(w[1]), maker);
    }

    /**
     * Two hex digits make one byte, and an odd trailing digit is ignored: "ABC" gives {0xAB}.
     */
    static byte[] hex(String text) {
        byte[] b = new byte[text.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        // The line is split into at most three parts, so the third keeps its spaces, whether JSON
        // arguments or device details.
        String[] w = line.split("\\s+", 3);
        // Module names are checked before commands, so a plugin registered as "wait" would take
        // that word.
        if (modules.containsKey(w[0])) {
            call(w[0], w[1], w.length > 2 ? JSON.parseArray(w[2]) : new JSONArray());
            return;
        }
        switch (w[0]) {
            case "bluetooth": Phone.setBluetooth(w[1].equals("on")); break;
            case "ble-feature": Phone.setBleFeature(w[1].equals("on")); break;
            case "ble-device": addBleDevice(w[1], w.length > 2 ? w[2] : ""); break;
            // The format is "bt-device NAME ADDRESS STATE"; a device counts as bonded only when
            // STATE is exactly "bonded".
            case "bt-device": String[] d = w[2].split("\\s+"); ClassicDevices.add(w[1], d[0], d[1].equals("bonded")); break;
            case "mic": Phone.setMicrophone(Short.parseShort(w[1])); break;
            case "grant": answerPermissions(true); break;
            case "deny": answerPermissions(false); break;
            case "bt-accept": answerEnableBluetooth(true); break;
            case "bt-decline": answerEnableBluetooth(false); break;
            // "wait" lets wall-clock time pass. "advance" moves the looper's simulated clock,
            // which runs any delayed tasks that fall due.
            case "wait": waitFor(Long.parseLong(w[1])); break;
            case "advance": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1]))); break;
            default: throw new IllegalArgumentException("unknown line: " + line);
        }
    }

    public void runScript(File script) throws Exception {
        for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
            // Each line is echoed before it runs, so its output lines follow it. An exception
            // stops the script at that line.
            System.out.println("> " + line);
            run(line);
        }
    }
}
