/*
 * Tests the DataManager singleton against the backend that TestBackend starts: client, password
 * and refresh-token logins, loading a location's venues into the cache and querying that cache,
 * venue search, device notifications, routes, directions and content addresses. Each asynchronous
 * call is waited for on a CountDownLatch through TestBackend.await, which fails after 20 s. The
 * static login and loadStation helpers are also used by PushManagerTest to reach a logged-in state
 * with cached data. The singleton keeps its tokens and cache between tests, so each test logs in
 * or loads what it needs itself.
 */
package com.zaldetor.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.TestBackend;
import com.zaldetor.sdk.auth.OAuthCredential;
import com.zaldetor.sdk.mapcontroller.IFIndoorMapController;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.generated.IFPush;
import com.zaldetor.sdk.generated.IFSegment;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnAuthenticateUserFinished;
import com.zaldetor.sdk.listeners.OnQueryPush;
import com.zaldetor.sdk.listeners.OnQueryRoute;
import com.zaldetor.sdk.listeners.OnQuerySegments;
import com.zaldetor.sdk.listeners.OnQuerySuccess;
import com.zaldetor.sdk.listeners.OnQueryVenues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Location of the station used for loading and searching, and the centre of the bounding box
     * in the cache test.
     */
    static final LatLng STATION = new LatLng(52.2300, 21.0100);

    private Context mContext;
    private DataManager mDataManager;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        mContext = RuntimeEnvironment.getApplication();
        // The same instance across tests; state left by one test stays for the next.
        mDataManager = DataManager.getInstance();
    }

    /** Records a login's outcome: null on success, else the error. */
    static class Outcome implements OnAuthenticateUserFinished {
        private final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Starts as "none" so that only onOAuthSuccess can make await return null; the latch opens
         * on the first callback of either kind.
         */
        private String mError = "none";

        @Override
        public void onOAuthSuccess() {
            mError = null;
            mDone.countDown();
        }

        @Override
        public void onOAuthFailure(String error) {
            mError = error;
            mDone.countDown();
        }

        /**
         * Reading mError after the latch is enough: writes made before countDown are visible once
         * await returns.
         */
        String await() throws InterruptedException {
            TestBackend.await(mDone);
            return mError;
        }
    }

    /** Logs in with the client's credentials and answers the outcome: null on success, else the error. */
    public static String login(DataManager dataManager, String clientId, String clientSecret) throws InterruptedException {
        Outcome outcome = new Outcome();
        // The SDK answers on its worker thread, so the result is taken from the Outcome only after
        // its latch opens.
        dataManager.authenticateWithClientID(clientId, clientSecret, outcome);
        return outcome.await();
    }

    /** Logs in and downloads the venues around the station into the cache. */
    public static void loadStation(Context context) throws InterruptedException {
        assertNull(login(DataManager.getInstance(), TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the callback hand the message back, since captured locals must
        // be effectively final.
        final String[] error = { null };
        DataManager.getInstance().loadDataForLocationWithSuccess(context, STATION, new OnQuerySuccess() {
            @Override
            public void onQuerySuccess() {
                done.countDown();
            }

            @Override
            public void onQueryError(String message, int code) {
                error[0] = message;
                done.countDown();
            }
        });
        // A failed load both opens the latch and leaves its message, which the next line reports.
        TestBackend.await(done);
        assertNull(error[0]);
    }

    @Test
    public void clientCredentialsLogInAndAWrongSecretIsRefused() throws Exception {
        assertNull(login(mDataManager, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));
        // Right after a login the token counts as fresh.
        assertFalse(mDataManager.isTokenExpired(mContext));
        // A negative expiration is enough to mark the credential expired.
        OAuthCredential.getInstance().setExpirationDate(-60);
        assertTrue(OAuthCredential.getInstance().expired());

        assertNotEquals(null, login(mDataManager, TestBackend.CLIENT_ID, "wrong-secret"));
        // With the server unreachable the login must still call back with an error; finally points
        // the SDK back at the running backend, since TestBackend.start only returns the server it
        // already has.
        IfinitySDK.changeDefaultServer(TestBackend.nowhere());
        try {
            assertNotEquals(null, login(mDataManager, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));
        } finally {
            IfinitySDK.changeDefaultServer(TestBackend.start().getAddress());
        }
    }

    @Test
    public void aUserLogsInWithAPasswordAndTheTokensAreKept() throws Exception {
        // Starts from no stored tokens, so hasTokens turning true below comes from this login.
        mDataManager.clearTokens(mContext);
        assertFalse(mDataManager.hasTokens(mContext));
        Outcome outcome = new Outcome();

        // Takes the context, as hasTokens and clearTokens do when they read and drop what this
        // login stores.
        mDataManager.authenticateUserWithPassword(mContext, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET, "anna", "anna-pass", outcome);

        assertNull(outcome.await());
        assertTrue(mDataManager.hasTokens(mContext));
        assertFalse(mDataManager.isTokenExpired(mContext));
        mDataManager.clearTokens(mContext);
        assertFalse(mDataManager.hasTokens(mContext));
    }

    @Test
    public void theRefreshTokenBuysANewAccessToken() throws Exception {
        Outcome loggedIn = new Outcome();
        mDataManager.authenticateUserWithPassword(mContext, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET, "anna", "anna-pass", loggedIn);
        assertNull(loggedIn.await());
        String before = mDataManager.getAccessToken();
        Outcome refreshed = new Outcome();

        mDataManager.refreshToken(mContext, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET, refreshed);

        assertNull(refreshed.await());
        // The refresh must give a different access token, not hand back the old one.
        assertNotEquals(before, mDataManager.getAccessToken());
    }

    @Test
    public void aLocationsVenuesAreDownloadedIntoTheCache() throws Exception {
        loadStation(mContext);

        assertEquals(2, mDataManager.getVenues().size());
        assertEquals(3, mDataManager.getFloorplans().size());
        assertTrue(mDataManager.getBeacons().size() >= 6);
        String token = OAuthCredential.getInstance().getAccessToken();
        // Every message Robolectric captured from the log is checked not to contain the access
        // token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(token));
        assertEquals(4, mDataManager.getAreas().size());
        assertEquals(5, mDataManager.getContents().size());
        // Two venues also come back from the cache through the context, matching the in-memory
        // list.
        assertEquals(2, mDataManager.fetchVenuesFromCache(mContext).size());
    }

    @Test
    public void aTokenTheBackendRefusesEndsInAnError() throws Exception {
        assertNull(login(mDataManager, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));
        // A token the backend refuses; its answer surfaces through onQueryError as a parsing error
        // rather than onQuerySuccess.
        OAuthCredential.getInstance().setAccessToken("forged");
        final CountDownLatch done = new CountDownLatch(1);
        final String[] error = { null };

        mDataManager.loadDataForLocationWithSuccess(mContext, STATION, new OnQuerySuccess() {
            @Override
            public void onQuerySuccess() {
                done.countDown();
            }

            @Override
            public void onQueryError(String message, int code) {
                error[0] = message;
                done.countDown();
            }
        });
        TestBackend.await(done);

        assertTrue(error[0], error[0].startsWith("Error parsing values"));
    }

    @Test
    public void theCacheAnswersWhatWasDownloaded() throws Exception {
        loadStation(mContext);

        // A box 0.001° either side of the station holds one of the two cached venues.
        assertEquals(1, mDataManager.fetchVenuesFromCacheWithBlock(mContext,
                new LatLngBounds(new LatLng(52.2290, 21.0090), new LatLng(52.2310, 21.0110))).size());
        // Venue 1 has two floors and three areas, two of them on floor 11; the lookups below go by
        // floor, id, name or content id.
        assertEquals(2, mDataManager.fetchFloorsFromCacheForVenueId(mContext, 1).size());
        assertEquals(3, mDataManager.fetchAreasFromCacheForVenueId(mContext, 1).size());
        assertEquals(2, mDataManager.fetchAreasFromCacheForFloorId(mContext, 11).size());
        assertEquals(3, mDataManager.fetchBeaconsForFloor(mContext, 11).size());
        assertEquals(11, mDataManager.getBeacon("ZB-HALL-1", mContext).getFloorId());
        assertEquals("1", mDataManager.getFloorLabel(12, mContext));
        assertEquals("Hall", mDataManager.getAreaForId(21, mContext).getName());
        assertEquals(23, mDataManager.getAreaForContentId(102, mContext).getAreaId());
        assertEquals(101, mDataManager.getContentForAreaId(21, mContext).getContentId());
        assertEquals("Welcome to Central Station", mDataManager.getContentForVenue(100, mContext).getName());
        assertEquals("Central Station", mDataManager.getVenueForBeacon(1, mContext).getName());
        assertEquals("station", mDataManager.getVenueForBeacon(1, mContext).getType());
        assertEquals(1, mDataManager.getVenueForContentId(100, mContext).getVenueId());
        // getContentForTime takes the time in seconds, hence the millisecond clock divided by
        // 1000.
        long now = System.currentTimeMillis() / 1000;
        assertEquals(103, mDataManager.getContentForTime(now, 1, mContext).getContentId());
        assertEquals(500, mDataManager.getTimepushForId(500, mContext).getPushId());
        assertEquals(31, mDataManager.getOutdoorFloorplans(mContext).get(0).getFloorId());

        // clearCache empties what loadStation stored, so the venue query then finds none.
        mDataManager.clearCache(mContext);
        assertEquals(0, mDataManager.fetchVenuesFromCache(mContext).size());
    }

    @Test
    public void venuesAreSearchedByName() throws Exception {
        assertNull(login(mDataManager, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));
        final CountDownLatch done = new CountDownLatch(1);
        final List<IFVenue> found = new ArrayList<>();

        // The query "a" near the station matches one venue by name.
        mDataManager.searchVenuesWithSuccess("a", STATION, 1, new OnQueryVenues() {
            @Override
            public void onSuccess(List<IFVenue> venues, List<IFContent> contents) {
                found.addAll(venues);
                done.countDown();
            }

            @Override
            public void onError(int code, String message) {
                // An error also opens the latch, so a failure shows as an empty list in the checks
                // below rather than a timeout.
                done.countDown();
            }
        });
        TestBackend.await(done);

        assertEquals(1, found.size());
        assertEquals("Central Station", found.get(0).getName());
    }

    @Test
    public void aDevicesNotificationsAreLoaded() throws Exception {
        assertNull(login(mDataManager, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));
        final CountDownLatch done = new CountDownLatch(1);
        final List<IFPush> pushes = new ArrayList<>();

        // Notifications are asked for by a device id; one comes back.
        mDataManager.loadNotifications("device-1", new OnQueryPush() {
            @Override
            public void onPushSuccess(List<IFPush> pushList) {
                pushes.addAll(pushList);
                done.countDown();
            }

            @Override
            public void onPushFailure(String reason) {
                done.countDown();
            }
        });
        TestBackend.await(done);

        assertEquals(1, pushes.size());
        assertEquals("Summer sale", pushes.get(0).getName());
    }

    @Test
    public void aRouteLeadsOverTheWalkableNodes() throws Exception {
        assertNull(login(mDataManager, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));
        final CountDownLatch done = new CountDownLatch(1);
        final List<IFNode> route = new ArrayList<>();

        // With floor ids 12 and 11 and the stairs mode, the route found has six nodes from
        // Entrance to Platform A.
        mDataManager.routeFromFloorId(new LatLng(52.2296, 21.0092), new LatLng(52.2300, 21.0100), 12, 11,
                IFIndoorMapController.NAVIGATE_STAIRS, new OnQueryRoute() {
                    @Override
                    public void onSuccess(List<IFNode> nodeList) {
                        route.addAll(nodeList);
                        done.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        done.countDown();
                    }
                });
        TestBackend.await(done);

        assertEquals("Entrance", route.get(0).getName());
        assertEquals("Platform A", route.get(route.size() - 1).getName());
        assertEquals(6, route.size());
        // DataManager keeps the last route, so getNodes returns the same list.
        assertEquals(route, mDataManager.getNodes());
    }

    @Test
    public void directionsComeAsOneSegmentAFloor() throws Exception {
        assertNull(login(mDataManager, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));
        final CountDownLatch done = new CountDownLatch(1);
        final List<IFSegment> segments = new ArrayList<>();

        // Two segments, one a floor: the first starts on floor 11 and the last ends at Platform
        // end.
        mDataManager.queryRoute(new LatLng(52.2296, 21.0092), new LatLng(52.2297, 21.0108), 12, 11, 0, 1, new OnQuerySegments() {
            @Override
            public void onSegmentSuccess(List<IFSegment> segmentList) {
                segments.addAll(segmentList);
                done.countDown();
            }

            @Override
            public void onSegmentError(String error) {
                done.countDown();
            }
        });
        TestBackend.await(done);

        assertEquals(2, segments.size());
        assertEquals(11, segments.get(0).getNodeList().get(0).getFloorId());
        assertEquals("Platform end", segments.get(1).getNodeList().get(segments.get(1).getNodeList().size() - 1).getName());
    }

    @Test
    public void aContentPageIsAddressedOnTheBackendWithTheToken() throws Exception {
        assertNull(login(mDataManager, TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET));

        // queryContent builds the address without a request: server address, the api/content/html
        // path, the access token and the content id, in that order.
        assertEquals(TestBackend.start().getAddress() + "api/content/html?access_token=" + mDataManager.getAccessToken() + "&id=101",
                mDataManager.queryContent(101));
    }
}
