package com.zaldetor.sdk.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zaldetor.sdk.components.IFTransmitter;
import com.zaldetor.sdk.exceptions.IFNullBluetoothException;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.listeners.OnBeaconListUpdate;
import com.zaldetor.sdk.listeners.OnIsNearbyListener;
import com.zaldetor.sdk.listeners.OnLeaveBuildingListener;
import com.zaldetor.sdk.listeners.OnMonitorBeaconListener;
import com.zaldetor.sdk.listeners.OnTransmitterCountChangedListener;
import com.zaldetor.sdk.listeners.OnTransmitterFindListener;
import com.zaldetor.sdk.listeners.OnTransmitterLostListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that tracks BLE devices by name. The scan callback adds or updates entries, a 50 ms
 * timer evicts timed-out ones and drives the listeners, and a second timer restarts the scan every
 * 25 seconds after a 5 second start delay.
 */
public class IFBluetoothManager {
    /**
     * Period of the timeout pass in milliseconds. Every 50 ms the whole map is walked and
     * listeners fire, so listener code runs about 20 times a second on the Timer thread.
     */
    private static final int THREAD_DELAY_IN_MILIS = 50;
    /**
     * Compared with IFTransmitter.getTimeout(). Entries above it are evicted, and entries at or
     * below it stay.
     */
    private static final int BEACON_TIMEOUT = 10;

    // Manager shared instance. Only one instance should exist
    private static volatile IFBluetoothManager mSharedInstance;

    // Manager is enabled
    private boolean mIsManagerListening = false;

    public boolean mOutdoors = false;

    /**
     * This class writes it only in the scan callback, before any filtering, and never resets it.
     * It stays empty until a reading above -50 arrives.
     */
    public String mStickyBeacon = "";

    // Bluetooth Adapter global variable
    private BluetoothAdapter mBluetoothAdapter;

    // Context to start Bluetooth manager
    private Context mContext;

    // Timer for monitoring beacon timeouts
    private Timer mTimeOutTimer;

    // Timer for periodically restarting the scan
    private Timer mScanResetTimer;

    /**
     * When true, only readings above -30 create or update entries. Known entries whose signal
     * drops to -30 or below stop updating and age out.
     */
    private boolean mOnlyNear = false;

    // Transmitter list, keyed by device name
    private ConcurrentHashMap<String, IFTransmitter> mTransmitters = new ConcurrentHashMap<String, IFTransmitter>();

    // Leave Building Listener List. This is a listener for communicating out or in
    private ConcurrentHashMap<String, OnLeaveBuildingListener> mOutdoorsListenerList = new ConcurrentHashMap<String, OnLeaveBuildingListener>();

    // Transmitter appear list. This list should have transmitter name and the callback to be called once the transmitter appears
    private ConcurrentHashMap<String, OnTransmitterFindListener> mAppearList = new ConcurrentHashMap<String, OnTransmitterFindListener>();

    // Transmitter list. This list should have transmitter name and the callback to be called once the transmitter is lost
    private ConcurrentHashMap<String, OnTransmitterLostListener> mTimeoutList = new ConcurrentHashMap<String, OnTransmitterLostListener>();

    // Monitor Beacon List. This list should contain any beacon to be monitored
    private ConcurrentHashMap<String, OnMonitorBeaconListener> mMonitorList = new ConcurrentHashMap<String, OnMonitorBeaconListener>();

    // Filtering out list. This list should contain any beacon to be filtered out before adding to transmitter list. Its entries are matched against the beacon name.
    private List<String> mFilterOutList = new CopyOnWriteArrayList<String>();

    // Filtering in list. This list should contain any beacon to be filtered in before adding to transmitter list. Its entries are matched against the beacon name.
    private List<String> mFilterInList = new CopyOnWriteArrayList<String>();

    // Any Transmitter Changed in the list. This list is called whenever a new list is added and returns the list of current transmitters found
    private List<OnTransmitterCountChangedListener> mCountList = new CopyOnWriteArrayList<OnTransmitterCountChangedListener>();

    // Bluetooth scan callbacks from outside this module
    private List<BluetoothAdapter.LeScanCallback> mLeScanCallbacks = new CopyOnWriteArrayList<BluetoothAdapter.LeScanCallback>();

    // Is Nearby list
    private List<OnIsNearbyListener> mNearbyList = new CopyOnWriteArrayList<OnIsNearbyListener>();

    // Transmitter list update listener
    private OnBeaconListUpdate mUpdater = null;

    /**
     * Get shared instance of IFBluetoothManager
     *
     * @return shared instance
     */
    public static IFBluetoothManager getInstance() {
        if (mSharedInstance == null)
            mSharedInstance = new IFBluetoothManager();

        return mSharedInstance;
    }

    // Class is singleton. Private constructor.
    private IFBluetoothManager() {
    }

    /**
     * Runs on the scan reset timer thread. The adapter is set here because the timer only exists
     * after startManager assigned it.
     */
    private void leScanReset() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        // if the scan doesn't start, the next timer run tries again
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Starting Bluetooth manager
     *
     * @param context Context to call Bluetooth Manager. Should be the app context.
     * @throws IFNullBluetoothException if the scan could not be started.
     */
    public void startManager(Context context) throws IFNullBluetoothException {
        // A second call while listening does nothing, so the context is not replaced and no extra
        // timers are created.
        if (!isEnabled()) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mContext = context;
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // On failure, the exception is thrown before the listening flag and timers are set, so
            // a later call can try again.
            boolean flag = mBluetoothAdapter.startLeScan(mLeScanCallback);

            // The scan could not be started
            if (!flag)
                throw new IFNullBluetoothException();

            mIsManagerListening = true;
            mTimeOutTimer = new Timer();
            mScanResetTimer = new Timer();

            TimerTask timeoutTimerTask = new TimerTask() {
                @Override
                public void run() {
                    timeoutScan();
                }
            };

            TimerTask scanResetTimerTask = new TimerTask() {
                @Override
                public void run() {
                    leScanReset();
                }
            };

            // The timeout pass starts at once and repeats every 50 ms. The first scan restart
            // comes after 5000 ms, then one every 25000 ms.
            mTimeOutTimer.schedule(timeoutTimerTask, 0, THREAD_DELAY_IN_MILIS);
            mScanResetTimer.schedule(scanResetTimerTask, 5000, 25000);
        }
    }

    /**
     * Stopping Bluetooth manager
     */
    public void stopManager() {
        // Does nothing if the manager was never started. Tracked transmitters and all listeners
        // are kept; only resetTransmitters clears the map.
        if (mBluetoothAdapter != null) {
            if (mLeScanCallback != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            mIsManagerListening = false;

            if (mTimeOutTimer != null) {
                // A cancelled Timer cannot be scheduled again, so the field is cleared and
                // startManager creates a new one.
                mTimeOutTimer.cancel();
                mTimeOutTimer.purge();
                mTimeOutTimer = null;
            }

            if (mScanResetTimer != null) {
                mScanResetTimer.cancel();
                mScanResetTimer.purge();
                mScanResetTimer = null;
            }
        }
    }

    /**
     * Resets transmitter list.
     */
    public void resetTransmitters() {
        mTransmitters.clear();
    }

    /**
     * Sets beacon position in transmitter object.
     *
     * @param deviceName Beacon name.
     * @param position Coordinates to beacon position.
     */
    public void setBeaconPosition(String deviceName, LatLng position) {
        // Unknown names are ignored. If the entry times out, the next sighting creates a new
        // IFTransmitter, and the coordinate set here is not on it.
        if (mTransmitters.containsKey(deviceName)) {
            IFTransmitter t = mTransmitters.get(deviceName);
            t.setCoordinate(position);
        }
    }

    /**
     * Checks whether beacon is online or not.
     *
     * @param deviceName Beacon name.
     * @return True - If beacon is online. False - if beacon is offline.
     */
    public boolean isBeaconOnline(String deviceName) {
        // True only while the name is in the map, that is, seen and not yet evicted.
        if (mTransmitters.containsKey(deviceName))
            return true;
        else
            return false;
    }

    /**
     * Sets whether SDK should only detect near beacons (RSSI above -30)
     *
     * @param value True - should be detect only near beacons. False - detects any beacon.
     */
    public void setOnlyNear(boolean value) {
        mOnlyNear = value;
    }

    /**
     * @return True - if Bluetooth Manager is listening. False - if it is not.
     */
    public boolean isEnabled() {
        return mIsManagerListening;
    }

    /**
     * Returns beacons available now.
     *
     * @return Integer of beacons detected.
     */
    public int getOnlineCount() {
        return mTransmitters.size();
    }

    /**
     * Returns transmitters currently available.
     *
     * @return Transmitter list
     */
    public List<IFTransmitter> getTransmitters() {
        // Snapshot of the map values. Later adds and removals do not show in it, but the
        // IFTransmitter objects are shared.
        return new ArrayList<IFTransmitter>(mTransmitters.values());
    }

    /**
     * Returns the transmitter with the strongest signal.
     *
     * @return Name of the strongest transmitter, or an empty string if there is none.
     */
    public String getStrongestTransmitter() {

        // Starting at -101 means only readings above -101 can win. Ties keep the first entry in
        // map iteration order, and an empty map returns "".
        int strongestRssi = -101;
        String strongestDeviceName = "";

        for (IFTransmitter transmitter : mTransmitters.values()) {
            if (transmitter.getRssi() > strongestRssi) {
                strongestRssi = (int) transmitter.getRssi();
                strongestDeviceName = transmitter.getIdentifier();
            }
        }
        return strongestDeviceName;
    }

    // Bluetooth callback. This is where it filters and adds any beacon to the transmitter list
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices with no name or a blank name are dropped before anything else, including the
            // external callbacks, because the map is keyed by name.
            if (device.getName() != null && !device.getName().trim().equals("")) {
                String deviceName = device.getName();

                // A strong signal marks the sticky beacon
                if (rssi > -50) {
                    // Set before filtering, so a device that is later filtered out can still
                    // become the sticky beacon.
                    mStickyBeacon = deviceName;
                }

                // External callbacks see every named device, before the filter lists and the near
                // check, on the scan callback thread.
                for (BluetoothAdapter.LeScanCallback callback : mLeScanCallbacks) {
                    callback.onLeScan(device, rssi, scanRecord);
                }

                // Any substring match drops the device. This runs before the filtering in list, so
                // a name matching both lists is dropped.
                if (mFilterOutList.size() > 0) {
                    for (String s : mFilterOutList) {
                        if (deviceName.contains(s)) {
                            return;
                        }
                    }

                }

                // The name has to contain every filtering in entry
                if (mFilterInList.size() > 0) {
                    for (String s : mFilterInList) {
                        if (!deviceName.contains(s)) {
                           return;
                        }
                    }
                }

                // The -30 test is strict, so a reading of exactly -30 is ignored.
                if (mOnlyNear) {
                    if (rssi > -30)
                        addOrEditTransmitter(device, rssi, deviceName);
                } else {
                    addOrEditTransmitter(device, rssi, deviceName);
                }
            }
        }

        private void addOrEditTransmitter(BluetoothDevice device, int rssi, String deviceName) {
            // A new name creates a transmitter and notifies count listeners. A known name only
            // gets its RSSI and distance updated.
            if (!mTransmitters.containsKey(deviceName)) {
                IFTransmitter l = new IFTransmitter(rssi, mContext, device);
                mTransmitters.put(device.getName(), l);

                for (OnTransmitterCountChangedListener x : mCountList) {
                    // Each listener gets its own copy, so a change made by one listener does not
                    // reach the others or the map.
                    List<IFTransmitter> beaconList = new ArrayList<IFTransmitter>(mTransmitters.values());
                    x.beaconList(beaconList);
                }
            } else {
                IFTransmitter l = mTransmitters.get(deviceName);

                // The timeout task may remove the entry between containsKey and get, which is why
                // the null check is needed.
                if (l != null) {
                    l.setRSSI(rssi);
                    l.setDistanceRSSI(rssi);
                }
            }
        }
    };

    /**
     * Returns distance in metters from a certain beacon. This is called only when the beacon exists. When it is not existing, it returns just 0.
     *
     * @param deviceName Beacon name.
     * @return Distance (In meters) from certain beacon.
     */
    public double getDistanceFromBeacon(String deviceName) {
        if (mTransmitters.containsKey(deviceName))
            return mTransmitters.get(deviceName).getDistance();
        else
            return 0;
    }

    /**
     * This is the method that periodically checks for timeouts
     */
    private void timeoutScan() {
        // With an empty map the pass is skipped, so mUpdater receives no call while nothing is
        // tracked.
        if (mTransmitters.size() != 0)
            checkTimeouts();
    }

    /**
     * This method checks if there's any transmitter with more than <b>BEACON_TIMEOUT</b> amount of time with no data after the last signal and removes it
     */
    private void checkTimeouts() {
        // Runs on the timeout timer thread. The ConcurrentHashMap iterator allows removal during
        // the walk without a ConcurrentModificationException.
        float sumDistance = 0;
        IFBeacon b = null;
        List<IFTransmitter> beaconList = new ArrayList<IFTransmitter>();
        Iterator<Map.Entry<String, IFTransmitter>> it = mTransmitters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IFTransmitter> entry = it.next();
            IFTransmitter l = entry.getValue();
            String deviceName = l.getIdentifier();

            // Find listeners fire once, on the first pass that sees the name, and are then
            // removed. A name already tracked when the listener is registered fires on the next
            // pass.
            if (mAppearList.containsKey(deviceName)) {
                mAppearList.get(deviceName).call();
                mAppearList.remove(deviceName);
            }

            // Called on every pass with isTimeout false. This includes the pass that evicts the
            // entry, which then makes a second call with true.
            if (mMonitorList.containsKey(deviceName)) {
                mMonitorList.get(deviceName).getInfo(deviceName, (int) l.getRssi(), l, false);
            }

            // Only live entries with a positive distance and a known beacon count toward the sum
            // and the list. Other live entries are kept but left out.
            if (l.getTimeout() <= BEACON_TIMEOUT && l.getDistanceForAlgorithm() > 0 && l.getBeacon() != null) {
                sumDistance += l.getDistanceForAlgorithm();
                beaconList.add(l);
                // If several entries are near, b ends up as the last one in iteration order.
                // Nearby listeners fire on every pass while an entry stays near.
                if (l.isNear()) {
                    b = l.getBeacon();
                    for (OnIsNearbyListener x : mNearbyList) {
                        x.onReach(l.getIdentifier(), (int) l.getRssi());
                    }
                }
            } else if (l.getTimeout() > BEACON_TIMEOUT) {
                // The removal fires no OnTransmitterLostListener here. The monitor listener and
                // count listeners are told instead.
                mTransmitters.remove(deviceName);

                if (mMonitorList.containsKey(deviceName)) {
                    mMonitorList.get(deviceName).getInfo(deviceName, (int) l.getRssi(), l, true);
                }

                for (OnTransmitterCountChangedListener x : mCountList) {
                    List<IFTransmitter> a = new ArrayList<IFTransmitter>(mTransmitters.values());
                    x.beaconList(a);
                }
            }
        }

        // Called once per pass, even when beaconList is empty. b is null if no entry was near. For
        // example, distances of 1.5 and 2.5 give a sum of 4.0.
        if (mUpdater != null)
            mUpdater.onListUpdate(sumDistance, beaconList, b);
    }

    /**
     * Adds listener to monitor a beacon in real time.
     *
     * @param deviceName Beacon name.
     * @param listener Event that triggers every certain time.
     */
    public void addOnMonitorBeaconListener(String deviceName, OnMonitorBeaconListener listener) {
        // One listener per name; adding again for the same name replaces the earlier one.
        mMonitorList.put(deviceName, listener);
    }

    /**
     * Sets listener that triggers when a transmitter is found or when transmitter count changes.
     *
     * @param listener Event that triggers when a transmitter is found.
     */
    public void setOnTransmitterCountChangedListner(OnTransmitterCountChangedListener listener) {
        // The same listener added twice is called twice.
        mCountList.add(listener);
    }

    /**
     * Adds a leave building listener for a beacon.
     *
     * @param deviceName Beacon name.
     * @param listener Leave building listener.
     */
    public void addOnLeaveBuildingListener(String deviceName, OnLeaveBuildingListener listener) {
        mOutdoorsListenerList.put(deviceName, listener);
    }

    /**
     * Adds an event that triggers when a transmitter is found.
     *
     * @param deviceName Beacon name.
     * @param listener Existing beacon detection event.
     */
    public void addOnTransmitterFindListener(String deviceName, OnTransmitterFindListener listener) {
        mAppearList.put(deviceName, listener);
    }

    /**
     * Sets callbacks to trigger whenever a beacon is lost
     *
     * @param deviceName Beacon name.
     * @param listener Listener that triggers whenever a beacon is lost.
     */
    public void addOnLostTransmitterListener(String deviceName, OnTransmitterLostListener listener) {
        mTimeoutList.put(deviceName, listener);
    }

    /**
     * Sets a listener that triggers when signal reaches a certain signal strength.
     *
     * @param listener Listener that is triggered when a certain signal is reached.
     */
    public void addOnIsNearbyListener(OnIsNearbyListener listener) {
        mNearbyList.add(listener);
    }

    /**
     * Removes OnIsNearbyListener.
     *
     * @param listener Beacon is reached listener.
     */
    public void removeOnIsNearbyListener(OnIsNearbyListener listener) {
        mNearbyList.remove(listener);
    }

    /**
     * removes listener when the person leaves the building or not in range of any beacon.
     *
     * @param listener Listener to be removed.
     */
    public void removeLeaveBuildingListener(String listener) {
        mOutdoorsListenerList.remove(listener);
    }

    /**
     * Removes listener to be removed when person enters the building or in range of the beacon.
     *
     * @param deviceName Listener to be removed.
     */
    public void removeOnTransmitterFindListener(String deviceName) {
        mAppearList.remove(deviceName);
    }

    /**
     * Sets transmitter list update listener.
     *
     * @param _listener Transmitter list update listener.
     */
    protected void setOnBeaconListUpdateListener(OnBeaconListUpdate _listener) {
        // Single slot, so setting a listener replaces any earlier one.
        mUpdater = _listener;
    }

    /**
     * Removes transmitter list update listener.
     */
    protected void removeOnBeaconListUpdateListener() {
        mUpdater = null;
    }

    /**
     * Remove any triggered listeners when the beacon was lost.
     *
     * @param deviceName Listener to be removed.
     */
    public void removeOnTransmitterLostListener(String deviceName) {
        mTimeoutList.remove(deviceName);
    }

    /**
     * Adds a beacon to be filtered in before adding it to TransmitterList.
     *
     * @param filter Filter of beacon in
     */
    public void addFilteringIn(String filter) {
        mFilterInList.add(filter);
    }

    /**
     * Adds a beacon to be filtered out before adding it to TransmitterList.
     *
     * @param filter Filter of beacon out.
     */
    public void addFilteringOut(String filter) {
        mFilterOutList.add(filter);
    }

    /**
     * Clears all filtering in list.
     */
    public void clearFilteringIn() {
        mFilterInList.clear();
    }

    /**
     * Clears all filtering out list.
     */
    public void clearFilteringOut() {
        mFilterOutList.clear();
    }

    /**
     * Removes event that is set to be triggered when transmitter changes.
     *
     * @param listener Listener to be removed.
     */
    public void removeOnTransmitterCountChanged(OnTransmitterCountChangedListener listener) {
        mCountList.remove(listener);
    }

    /**
     * Removes the event of monitoring a beacon.
     *
     * @param deviceName Beacon to be monitored.
     */
    public void removeOnMonitorBeaconList(String deviceName) {
        mMonitorList.remove(deviceName);
    }

    /**
     * Adds a callback which receives every scan result of a named device, before filtering.
     *
     * @param callback The callback triggered by Ifinity Bluetooth Manager module
     */
    public void addOnLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        mLeScanCallbacks.add(callback);
    }

    /**
     * Removes listener in case there's no need to trigger it again
     *
     * @param callback Listener to be removed
     */
    public void removeOnLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        mLeScanCallbacks.remove(callback);
    }
}
