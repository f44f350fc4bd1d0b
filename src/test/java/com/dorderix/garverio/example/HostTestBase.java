package com.dorderix.garverio.example;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the plugin as the start does (same registration, same stand-ins), each test on a fresh
 * process: the plugin's singletons are dropped first.
 */
public abstract class HostTestBase {
    protected UniAppHost host;

    @Before
    public void startHost() throws Exception {
        // Each test must start on a fresh process, so every singleton's static "instance" is
        // cleared. A new singleton class must be added here, or its state leaks from one test into
        // the next.
        for (String singleton : new String[]{"com.dorderix.garverio.ble.BLEManager", "com.dorderix.garverio.util.PermissionUtil",
                "com.dorderix.garverio.bt.BTManager", "com.dorderix.garverio.spp.SPPManager"}) {
            java.lang.reflect.Field f = Class.forName(singleton).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // package.json is resolved against the working directory, which must be the project root.
        host = new UniAppHost(new File("package.json"));
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines) host.run(line);
    }

    /** The data of every answer a callback (or event, or return) of that name got. */
    protected List<Object> answers(String name) {
        List<Object> rs = new ArrayList<>();
        // Answers can arrive from other threads, so the list is read under the same lock the host
        // writes under.
        synchronized (host.out) {
            for (JSONObject o : host.out) {
                // One name can match a callback, an event or a return value.
                if (name.equals(o.getString("callback")) || name.equals(o.getString("event")) || name.equals(o.getString("return"))) {
                    rs.add(o.get("data"));
                }
            }
        }
        return rs;
    }

    protected JSONObject last(String name) {
        List<Object> rs = answers(name);
        // Returns null when there is no answer, so calling get on the result then throws.
        return rs.isEmpty() ? null : (JSONObject) rs.get(rs.size() - 1);
    }
}
