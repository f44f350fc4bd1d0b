/*
 * JUnit entry point under Robolectric. It builds a host from ./package.json and runs the script
 * file named by the system property "script".
 */
package com.dorderix.garverio.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: mvn test -Dtest=UniAppStart -Dscript=example/&lt;script&gt;.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppStart {
    @Test
    public void start() throws Exception {
        new UniAppHost(new File("package.json")).runScript(new File(System.getProperty("script")));
    }
}
