/*
 * Shows how an app uses the SDK, run under Robolectric. It starts the local backend server, points
 * the SDK at it and logs in with client credentials. It then downloads the data near a station and
 * hears two hall beacons until an area is entered. Finally it asks for a route to area 23. Each
 * asynchronous step is awaited on its own one-count CountDownLatch, which is counted down only on
 * success. Because await returns false after 20 seconds instead of throwing, a failed step only
 * prints its error and the next step still runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import backend.BackendServer;

import com.google.android.gms.maps.model.LatLng;
import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFNode;
import com.zaldetor.sdk.listeners.OnAuthenticateUserFinished;
import com.zaldetor.sdk.listeners.OnEnterAreaListener;
import com.zaldetor.sdk.listeners.OnQueryRoute;
import com.zaldetor.sdk.listeners.OnQuerySuccess;
import com.zaldetor.sdk.managers.DataManager;
import com.zaldetor.sdk.managers.IfinityBluetoothManager;
import com.zaldetor.sdk.managers.IndoorLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's example: an app's part, run under Robolectric against the backend stand-in, with simulated
 * beacons in place of a phone's Bluetooth. Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The point whose nearby venue data is downloaded.
     */
    private static final LatLng STATION = new LatLng(52.2300, 21.0100);

    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start();
        // The server address is set before any SDK call, so login and downloads go to the local
        // server.
        IfinitySDK.changeDefaultServer(backend.getAddress());
        Context context = RuntimeEnvironment.getApplication();
        DataManager data = DataManager.getInstance();

        final CountDownLatch loggedIn = new CountDownLatch(1);
        data.authenticateWithClientID("demo-app", "demo-secret", new OnAuthenticateUserFinished() {
            @Override
            public void onOAuthSuccess() {
                System.out.println("Logged in");
                loggedIn.countDown();
            }

            @Override
            public void onOAuthFailure(String error) {
                System.out.println("Login refused: " + error);
            }
        });
        // A refused login never counts down, so this wait runs the full 20 seconds and the failure
        // shows only in the printed message.
        loggedIn.await(20, TimeUnit.SECONDS);

        final CountDownLatch loaded = new CountDownLatch(1);
        data.loadDataForLocationWithSuccess(context, STATION, new OnQuerySuccess() {
            @Override
            public void onQuerySuccess() {
                System.out.println("Downloaded " + data.getVenues().size() + " venues, " + data.getBeacons().size() + " beacons");
                loaded.countDown();
            }

            @Override
            public void onQueryError(String message, int code) {
                System.out.println("Download failed: " + message);
            }
        });
        loaded.await(20, TimeUnit.SECONDS);

        final CountDownLatch inArea = new CountDownLatch(1);
        IfinityBluetoothManager bluetooth = IfinityBluetoothManager.getInstance();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter must report Bluetooth as on.
        shadowOf(adapter).setEnabled(true);
        bluetooth.addOnFloorChangedListener((venue, floor, tiles) ->
                System.out.println("Floor: " + floor.getName() + " of " + venue.getName() + ", tiles " + tiles));
        bluetooth.startManager(context);
        IndoorLocationManager indoor = IndoorLocationManager.getInstance();
        indoor.addOnUserPositionChanged((position, error) ->
                System.out.printf("Position: %.5f, %.5f%n", position.latitude, position.longitude));
        indoor.addOnEnterAreaListener(new OnEnterAreaListener() {
            @Override
            public void areaEntered(IFArea area, IFContent content) {
                // The count check lets only the first non-null area be printed and count down;
                // later entries and null areas are ignored.
                if (area != null && inArea.getCount() > 0) {
                    System.out.println("Entered area: " + area.getName() + " (" + content.getName() + ")");
                    inArea.countDown();
                }
            }

            @Override
            public void areaLeft(IFArea area, IFContent content) {
            }
        });

        // two beacons of the hall are heard
        for (int i = 1; i <= 2; i++) {
            // The two devices get addresses ending 01 and 02 and the names ZB-HALL-1 and
            // ZB-HALL-2. Each is delivered once, at -60, to every LE scan callback registered on
            // the shadow adapter at that moment.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + i);
            shadowOf(device).setName("ZB-HALL-" + i);
            for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
                scan.onLeScan(device, -60, new byte[0]);
            }
        }
        indoor.startManager(context);
        inArea.await(20, TimeUnit.SECONDS);
        // Both managers are stopped before routing, which is asked of the data manager directly.
        indoor.stopManager();
        bluetooth.stopManager();

        final CountDownLatch routed = new CountDownLatch(1);
        // Area 23's coordinates and floor id become the route's destination.
        IFArea platform = data.getAreaForId(23, context);
        data.routeFromFloorId(new LatLng(52.2300, 21.0095), new LatLng(platform.getLatitude(), platform.getLongitude()),
                platform.getFloorId(), 11, 0, new OnQueryRoute() {
                    @Override
                    public void onSuccess(List<IFNode> nodes) {
                        StringBuilder route = new StringBuilder("Route to " + platform.getName() + ":");
                        // Each node is listed as its name followed by its floor id, so the output
                        // shows where a route changes floor.
                        for (IFNode n : nodes) route.append(" ").append(n.getName()).append(" (floor ").append(n.getFloorId()).append(")");
                        System.out.println(route);
                        routed.countDown();
                    }

                    @Override
                    public void onError(String message) {
                        System.out.println("No route: " + message);
                    }
                });
        routed.await(20, TimeUnit.SECONDS);
        // The server is stopped last, after the route answer arrives or the 20-second wait ends.
        backend.stop();
    }
}
