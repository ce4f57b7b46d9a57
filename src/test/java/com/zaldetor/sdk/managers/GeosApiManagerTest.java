/*
 * Exercises the API manager's client-credential login, access-token refresh, venue queries and
 * beacon create and update against TestBackend, which setUp starts before every test. Login and
 * query callbacks share one list, mOutcome, which receives either "success" or the error text, in
 * the order the callbacks fire. Assertions read that list straight after the calls, so the tests
 * rely on each callback having run by the time its call returns.
 */
package com.zaldetor.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaldetor.sdk.TestBackend;
import com.zaldetor.sdk.auth.OAuthCredential;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnAuthenticateUserFinished;
import com.zaldetor.sdk.listeners.OnQuerySuccess;
import com.zaldetor.sdk.listeners.OnQueryVenueByID;
import com.zaldetor.sdk.listeners.OnQueryVenues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeosApiManagerTest {

    private GeosApiManager mGeos;
    /**
     * JUnit builds a fresh test instance per test, so each test starts with an empty list holding
     * one entry per callback.
     */
    private final List<String> mOutcome = new ArrayList<>();

    private final OnAuthenticateUserFinished mLogin = new OnAuthenticateUserFinished() {
        @Override
        public void onOAuthSuccess() {
            mOutcome.add("success");
        }

        @Override
        public void onOAuthFailure(String error) {
            mOutcome.add(error);
        }
    };

    /**
     * Only the message is recorded and the code is dropped, so assertions tell failures apart by
     * text alone.
     */
    private final OnQuerySuccess mQuery = new OnQuerySuccess() {
        @Override
        public void onQuerySuccess() {
            mOutcome.add("success");
        }

        @Override
        public void onQueryError(String message, int code) {
            mOutcome.add(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        mGeos = GeosApiManager.getInstance();
        // Set before each test because clientCredentialsLogIn blanks the client ID on the instance
        // getInstance returns.
        mGeos.setClientCredentials(TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET);
    }

    @Test
    public void clientCredentialsLogIn() {
        mGeos.authenticateWithSuccess(mLogin);
        // With an empty client ID the second login fails with "Client ID is missing".
        mGeos.setClientCredentials("", TestBackend.CLIENT_SECRET);
        mGeos.authenticateWithSuccess(mLogin);

        assertEquals("success", mOutcome.get(0));
        assertEquals("Client ID is missing", mOutcome.get(1));
        // A manager built with new has had no credentials set, and it reports the same missing-ID
        // error.
        new GeosApiManager().authenticateWithSuccess(mLogin);
        assertEquals("Client ID is missing", mOutcome.get(2));
        // The later failures do not undo the first login, so the shared manager still counts as
        // authenticated.
        assertTrue(mGeos.authenticated());
    }

    @Test
    public void theAccessTokenIsRefreshedWhenItHasRunOutOrWhenForced() {
        mGeos.authenticateWithSuccess(mLogin);
        String token = OAuthCredential.getInstance().getAccessToken();

        // The token has not run out yet, so a plain refresh keeps it unchanged.
        mGeos.refreshAccessTokenWithSuccess(mQuery);
        assertEquals(token, OAuthCredential.getInstance().getAccessToken());

        // A negative expiration date makes authenticated() false, and the next refresh then
        // fetches a new token.
        OAuthCredential.getInstance().setExpirationDate(-1);
        assertFalse(mGeos.authenticated());
        mGeos.refreshAccessTokenWithSuccess(mQuery);
        assertNotEquals(token, OAuthCredential.getInstance().getAccessToken());

        token = OAuthCredential.getInstance().getAccessToken();
        // Forcing replaces the token even though the one just fetched has not run out.
        mGeos.forceRefreshAccessTokenWithSuccess(mQuery);
        assertNotEquals(token, OAuthCredential.getInstance().getAccessToken());
        // Four successes: the login and each of the three refresh calls, including the one that
        // kept its token.
        assertEquals(List.of("success", "success", "success", "success"), mOutcome);
    }

    @Test
    public void venuesNearAPointAndAVenueById() {
        mGeos.authenticateWithSuccess(mLogin);
        final List<IFVenue> venues = new ArrayList<>();
        final List<IFFloorPlan> floors = new ArrayList<>();
        final List<IFTimePush> pushes = new ArrayList<>();

        // Searches around 52.2320, 21.0060 with radius 0.1; both error callbacks are empty, so a
        // failed query shows up only as a failed assertion below.
        mGeos.venuesAt(52.2320, 21.0060, 0.1, new OnQueryVenues() {
            @Override
            public void onSuccess(List<IFVenue> venueList, List<IFContent> contentList) {
                venues.addAll(venueList);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        // Venue 1 is expected to come with two floor plans and a time push whose content ID is
        // 103.
        mGeos.venueWithId(1, new OnQueryVenueByID() {
            @Override
            public void onSuccess(IFVenue venue, List<IFFloorPlan> floorList, List<IFBeacon> beaconList, List<IFArea> areaList,
                                  List<IFContent> contentList, List<IFTimePush> pushList) {
                floors.addAll(floorList);
                pushes.addAll(pushList);
            }

            @Override
            public void onError(int code, String message) {
            }
        });

        assertEquals(1, venues.size());
        assertEquals("Market Square", venues.get(0).getName());
        assertEquals(2, floors.size());
        assertEquals(103, pushes.get(0).getContentId());
    }

    @Test
    public void aBeaconIsCreatedThenUpdatedAndKeptInTheCache() {
        Context context = RuntimeEnvironment.getApplication();
        mGeos.authenticateWithSuccess(mLogin);
        IFBeacon beacon = new IFBeacon();
        beacon.setName("ZB-NEW");
        beacon.setFloorId(12);
        beacon.setLatitude(52.2301);
        beacon.setLongitude(21.0101);

        // After a successful create the beacon is looked up by name in DataManager's cache, so
        // create must have stored it there for the next line to find it.
        mGeos.createBeaconInVenueId(context, 1, beacon, mQuery);
        IFBeacon created = DataManager.getInstance().getBeacon("ZB-NEW", context);
        created.setLatitude(52.2302);
        mGeos.updateBeaconInVenueId(context, 1, created, mQuery);

        assertTrue(created.getID() > 6);
        // The cache is read again after the update and must now hold latitude 52.2302 rather than
        // 52.2301 from creation.
        assertEquals(52.2302, DataManager.getInstance().getBeacon("ZB-NEW", context).getLatitude(), 1e-9);
        // The login, the create and the update each report success once.
        assertEquals(List.of("success", "success", "success"), mOutcome);
    }
}
