package com.zaldetor.sdk;

import backend.BackendServer;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Starts the backend stand-in once and points the SDK at it, before any manager reads the address.
 */
public final class TestBackend {

    public static final String CLIENT_ID = "demo-app";
    public static final String CLIENT_SECRET = "demo-secret";

    private static BackendServer sServer;

    public static synchronized BackendServer start() throws IOException {
        if (sServer == null) {
            sServer = BackendServer.start();
            IfinitySDK.changeDefaultServer(sServer.getAddress());
        }
        return sServer;
    }

    /** Waits for the SDK's worker thread to count the latch down. */
    public static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("the SDK never answered", latch.await(20, TimeUnit.SECONDS));
    }
}
