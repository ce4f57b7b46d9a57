/*
 * Runs the PushManager service under Robolectric against cached station data and simulated
 * Bluetooth scans, and records each push that the managers-package PushManager singleton hands to
 * its listener as "type id name". setUp logs in and loads the station, enables the adapter, binds
 * the service and starts scanning; tearDown stops the scan and drops the singleton so the next
 * test starts without the old listener.
 */
package com.zaldetor.sdk.components;

import static com.zaldetor.sdk.managers.Scans.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.zaldetor.sdk.TestBackend;
import com.zaldetor.sdk.generated.IFPush;
import com.zaldetor.sdk.managers.DataManagerTest;
import com.zaldetor.sdk.managers.Scans;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    private Context mContext;
    private PushManager mService;
    /**
     * Pushes are added from SDK threads while the test thread polls, hence a copy-on-write list.
     */
    private final List<String> mPushes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        mContext = RuntimeEnvironment.getApplication();
        DataManagerTest.loadStation(mContext);
        shadowOf(Scans.adapter(mContext)).setEnabled(true);
        com.zaldetor.sdk.managers.PushManager.getInstance().addPushListener(
                (IFPush push) -> mPushes.add(push.getType() + " " + push.getPushId() + " " + push.getName()));
        // an app binds the service and starts scanning through the binder
        mService = ((PushManager.IfinityBinder) Robolectric.setupService(PushManager.class).onBind(new Intent())).getService();
        mService.startScanning(mContext);
    }

    @After
    public void tearDown() throws Exception {
        mService.stopScanning();
        TestBackend.forget(com.zaldetor.sdk.managers.PushManager.class, "mInstance");
    }

    @Test
    public void aBeaconInAnAreaWithContentGivesItsPushAndTheTimePushOnce() throws Exception {
        for (int i = 0; i < 3; i++) {
            hear(mContext, "ZB-HALL-1", -60);
            Thread.sleep(200);
        }

        TestBackend.waitUntil("pushes", () -> mPushes.size() == 2);
        // Three sightings 200 ms apart must still give each push once; the extra 300 ms lets any
        // duplicate arrive before the exact check, and sorting removes arrival order.
        Thread.sleep(300);
        assertEquals(List.of("1 21 Hall", "3 500 Morning offer"), mPushes.stream().sorted().toList());
        assertEquals(2, com.zaldetor.sdk.managers.PushManager.getInstance().fetchAllPushes().size());
    }

    @Test
    public void anAreaWithoutContentGivesNoAreaPush() throws Exception {
        // ZB-TICKET's area has no content, so only the time push arrives.
        hear(mContext, "ZB-TICKET", -60);

        TestBackend.waitUntil("the time push", () -> mPushes.contains("3 500 Morning offer"));
        Thread.sleep(300);
        assertEquals(1, mPushes.size());
        mService.stopScanning();
        // The service is itself the LE scan callback, so stopping must unregister it.
        assertFalse(shadowOf(Scans.adapter(mContext)).getLeScanCallbacks().contains(mService));
    }

    @Test
    public void destroyingTheServiceStopsTheScan() {
        // onDestroy alone removes the callback; tearDown then stops again, so a second stop must
        // not throw.
        mService.onDestroy();

        assertFalse(shadowOf(Scans.adapter(mContext)).getLeScanCallbacks().contains(mService));
    }
}
