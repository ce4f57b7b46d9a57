/*
 * Checks under Robolectric, against the backend that TestBackend starts, that the data providers,
 * the local database handler, the transmitter's distance estimate, square geometry and tile URLs
 * work. setUp starts the backend, sets client credentials and logs in, then keeps the access token
 * that every provider call is given. Each provider query is read back through a getter right after
 * the call, so these queries must finish before they return; nothing here waits. The
 * unreachable-server test points the same providers at a closed port and expects empty results,
 * not exceptions.
 */
package com.zaldetor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaldetor.sdk.auth.IFOAuthCredential;
import com.zaldetor.sdk.components.IFSquare;
import com.zaldetor.sdk.components.IFTileOverlay;
import com.zaldetor.sdk.components.IFTransmitter;
import com.zaldetor.sdk.dataproviders.IFAreaDataProvider;
import com.zaldetor.sdk.dataproviders.IFBeaconDataProvider;
import com.zaldetor.sdk.dataproviders.IFFloorplanDataProvider;
import com.zaldetor.sdk.dataproviders.IFRouteDataProvider;
import com.zaldetor.sdk.dataproviders.IFVenueDataProvider;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnAuthenticateUserFinished;
import com.zaldetor.sdk.listeners.OnQueryVenueByID;
import com.zaldetor.sdk.listeners.OnQueryVenues;
import com.zaldetor.sdk.managers.IFGeosApiManager;
import com.zaldetor.sdk.managers.Scans;
import com.zaldetor.sdk.models.IFDatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The earlier version's classes that stay in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class EarlierVersionTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private String mToken;

    @Before
    public void setUp() throws Exception {
        // Only the first call starts the server and repoints the SDK, so this must run before the
        // manager reads its address.
        TestBackend.start();
        final List<String> outcome = new ArrayList<>();
        IFGeosApiManager.getInstance().setClientCredentials(TestBackend.CLIENT_ID, TestBackend.CLIENT_SECRET);
        IFGeosApiManager.getInstance().authenticateWithSuccess(new OnAuthenticateUserFinished() {
            @Override
            public void onOAuthSuccess() {
                outcome.add("success");
            }

            @Override
            public void onOAuthFailure(String error) {
                outcome.add(error);
            }
        });
        // Checked straight after the call, so the login must run its callback before
        // authenticateWithSuccess returns; on failure the list holds the error text, which the
        // assertion then prints.
        assertEquals(List.of("success"), outcome);
        // The token is read from the credential singleton, since the success callback carries
        // none.
        mToken = IFOAuthCredential.getInstance().getAccessToken();
    }

    @Test
    public void theDataProvidersReadTheBackendsAnswers() throws Exception {
        final List<IFVenue> venues = new ArrayList<>();
        final List<IFArea> areas = new ArrayList<>();
        // Position and the other query values go as strings; onError is left empty, so a failed
        // query shows up only as a wrong count below.
        new IFVenueDataProvider().queryVenues(IfinitySDK.getWebAddress(), mToken, "52.23", "21.01", "10", "1", new OnQueryVenues() {
            @Override
            public void onSuccess(List<IFVenue> venueList, List<IFContent> contentList) {
                venues.addAll(venueList);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        // Asks for venue 1 with its floors, beacons, areas and contents, but keeps only the area
        // list, checked as three below.
        new IFVenueDataProvider().queryVenueById(IfinitySDK.getWebAddress(), mToken, 1, "floors,beacons,areas,contents",
                new OnQueryVenueByID() {
                    @Override
                    public void onSuccess(IFVenue venue, List<IFFloorPlan> floorList, List<IFBeacon> beaconList, List<IFArea> areaList,
                                          List<IFContent> contentList, List<IFTimePush> pushList) {
                        areas.addAll(areaList);
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });
        IFRouteDataProvider route = new IFRouteDataProvider();
        // Route and venue queries take the web address, while the area, beacon and floor plan
        // queries below take the domain.
        route.queryRoute(IfinitySDK.getWebAddress(), mToken, "52.2296", "21.0092", "11", "52.2297", "21.0105", "11", "0");
        IFAreaDataProvider areaProvider = new IFAreaDataProvider();
        areaProvider.queryAreas(IfinitySDK.getDomain(), mToken, "52.23", "21.01", "10");
        IFBeaconDataProvider beacons = new IFBeaconDataProvider();
        beacons.queryBeacons(IfinitySDK.getDomain(), mToken, "52.23", "21.01", "10");
        IFFloorplanDataProvider floors = new IFFloorplanDataProvider();
        floors.queryFloorplans(IfinitySDK.getDomain(), mToken, "52.23", "21.01", "10", mContext);

        assertFalse(IFOAuthCredential.getInstance().expired());
        assertEquals(2, venues.size());
        assertEquals(3, areas.size());
        assertEquals(4, route.getRoute().size());
        assertEquals(4, areaProvider.getAreas().size());
        assertEquals(2, areaProvider.getContents().size());
        assertTrue(beacons.getBeacons().size() >= 6);
        assertEquals("images/central-0.png", floors.getFloorplans().get(0).getFilePath());
    }

    @Test
    public void theDataProvidersGiveNothingWhenTheServerCannotBeReached() throws Exception {
        // nowhere() binds a free local port and closes it again, so connecting there is refused.
        String nowhere = TestBackend.nowhere();
        IFRouteDataProvider route = new IFRouteDataProvider();
        route.queryRoute(nowhere, mToken, "52.2296", "21.0092", "11", "52.2297", "21.0105", "11", "0");
        IFAreaDataProvider areaProvider = new IFAreaDataProvider();
        areaProvider.queryAreas(nowhere, mToken, "52.23", "21.01", "10");
        IFBeaconDataProvider beacons = new IFBeaconDataProvider();
        beacons.queryBeacons(nowhere, mToken, "52.23", "21.01", "10");
        IFFloorplanDataProvider floors = new IFFloorplanDataProvider();
        floors.queryFloorplans(nowhere, mToken, "52.23", "21.01", "10", mContext);

        // Each provider turns the refused connection into an empty list; if any threw, the test
        // would stop before these checks.
        assertTrue(route.getRoute().isEmpty());
        assertTrue(areaProvider.getAreas().isEmpty());
        assertTrue(beacons.getBeacons().isEmpty());
        assertTrue(floors.getFloorplans().isEmpty());
    }

    @Test
    public void theDatabaseKeepsWhatItIsGiven() {
        IFDatabaseHandler db = new IFDatabaseHandler(mContext);
        IFVenue venue = new IFVenue();
        venue.setVenueId(1);
        venue.setName("Central Station");
        venue.setCoords(52.23, 21.01);
        IFFloorPlan floor = new IFFloorPlan();
        floor.setPlanId(1);
        floor.setFloorId(11);
        floor.setLabel("0");
        IFBeacon beacon = new IFBeacon();
        beacon.setID(1);
        beacon.setName("ZB-HALL-1");
        beacon.setFloorId(11);

        // Each add method takes a list; the reads below come back from the same handler.
        db.addOrUpdatePlaces(List.of(venue));
        db.addOrUpdateFloorplans(List.of(floor));
        db.addOrUpdateBeacons(List.of(beacon));

        // setCoords takes latitude then longitude: 21.01 comes back as the longitude.
        assertEquals(21.01, db.getPlaces().get(0).getCoords().longitude, 1e-9);
        assertEquals("Central Station", db.getPlaces().get(0).getName());
        // getAllBeacons is keyed by beacon name.
        assertEquals(11, db.getAllBeacons().get("ZB-HALL-1").getFloorId());
        // The label is looked up by the floor id 11, not by the plan id 1.
        assertEquals("0", db.getFloorLabel(11));
        assertEquals(11, db.getBeacon("ZB-HALL-1").getFloorId());
        // A transmitter built from a scanned device with the stored beacon's name finds that
        // beacon.
        IFTransmitter transmitter = new IFTransmitter(-60, mContext, Scans.device("ZB-HALL-1"));
        assertNotNull(transmitter.getBeacon());
    }

    @Test
    public void aTransmitterTurnsItsRssiIntoADistance() {
        // The readings fit d = 10^((-59 - rssi) / 20): -59 dBm gives 10^0 = 1 m, and -79 gives
        // 10^1 = 10 m.
        IFTransmitter transmitter = new IFTransmitter(-59, mContext, Scans.device("ZB-HALL-2"));
        assertEquals(1.0, transmitter.getDistance(), 1e-9);

        transmitter.setRSSI(-79);
        // A positive reading of 3 leaves the 10 m from -79 in place.
        transmitter.setRSSI(3);
        assertEquals(10.0, transmitter.getDistance(), 1e-9);
    }

    @Test
    public void aSquareSpansItsRadiusAtItsLatitudeAndOverlapsAnother() {
        // IFSquare takes longitude, latitude, then half the side in metres.
        IFSquare small = new IFSquare(21.0100, 52.2300, 10);
        IFSquare big = new IFSquare(21.0100, 52.2300, 100);

        // The east edge lies 10 m from the centre once degrees are scaled by cos(52.23°) ≈ 0.6125:
        // 10 / (6378000 × 0.6125) ≈ 2.56e-6 rad ≈ 0.000147°, so east ≈ 21.010147.
        assertEquals(10, Math.toRadians(small.getEast() - 21.0100) * 6378000 * Math.cos(Math.toRadians(52.23)), 0.1);
        // The small square lies inside the big one, so their overlap keeps the small square's
        // edges.
        IFSquare overlap = big.intersect(small);
        assertEquals(small.getSouth(), overlap.getSouth(), 1e-12);
        assertEquals(small.getEast(), overlap.getEast(), 1e-12);
    }

    @Test
    public void theTileOverlayBuildsTileUrls() {
        // getTileUrl takes x, y, zoom, and the template puts zoom first: (1, 2, 3) becomes 3/1/2.
        assertEquals("http://tiles.example/maps/central-0/3/1/2.png",
                new IFTileOverlay(256, 256, "http://tiles.example/maps/central-0/{z}/{x}/{y}.png").getTileUrl(1, 2, 3).toString());
    }
}
