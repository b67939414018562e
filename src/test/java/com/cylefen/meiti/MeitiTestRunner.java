package com.cylefen.meiti;

import com.cylefen.meiti.server.MeitiServer;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/**
 * Runs the tests under Robolectric against the backend replacement, started once on a free
 * loopback port before the app's classes load (App reads the server address when it loads).
 */
public class MeitiTestRunner extends RobolectricTestRunner {

    static {
        try {
            int port = MeitiServer.start(0, new File("stubs/server/data"));
            System.setProperty("meiti.server", "http://127.0.0.1:" + port + "/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public MeitiTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
