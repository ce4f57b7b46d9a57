package com.zaldetor.sdk;

import backend.BackendServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Starts the backend stand-in once and points the SDK at it, before any manager reads the address.
 */
public final class TestBackend {

    /**
     * The credentials the test backend accepts for the client login.
     */
    public static final String CLIENT_ID = "demo-app";
    public static final String CLIENT_SECRET = "demo-secret";

    private static BackendServer sServer;

    public static synchronized BackendServer start() throws IOException {
        // Synchronized with a null check, so there is one server per test run and the SDK is
        // redirected only once.
        if (sServer == null) {
            sServer = BackendServer.start();
            IfinitySDK.changeDefaultServer(sServer.getAddress());
        }
        return sServer;
    }

    /** An address on this machine where no server listens. */
    public static String nowhere() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Waits for the SDK's worker thread to count the latch down. */
    public static void await(CountDownLatch latch) throws InterruptedException {
        // Fails the test after 20 s rather than hanging.
        assertTrue("the SDK never answered", latch.await(20, TimeUnit.SECONDS));
    }

    /** Waits for the SDK's timers to make the condition true. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s. On timeout the assertion fails with the given text.
        while (!condition.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Drops a singleton, so that the next test starts from a new one as an app does. */
    public static void forget(Class<?> singleton, String field) throws Exception {
        // The field must be static. Field.set with a null target throws NullPointerException on an
        // instance field.
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
