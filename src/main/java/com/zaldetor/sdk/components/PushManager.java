package com.zaldetor.sdk.components;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zaldetor.sdk.generated.IFPush;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that runs the BLE scan, keeps one IBeacon per device name and forwards each push id at
 * most once per service instance.
 */
public class PushManager extends Service implements BluetoothAdapter.LeScanCallback {

	private final static int SCAN_RESET_DELAY_IN_MILIS = 500;
	private final static int THREAD_DELAY_IN_MILIS = 50;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning = false;
	private Timer mTimer;
	private Timer mScanReset;
	/**
	 * Keyed by device name; concurrent because scan threads write while the timer thread iterates.
	 */
	private ConcurrentHashMap<String, IBeacon> mBeacons = new ConcurrentHashMap<String, IBeacon>();
	/**
	 * Keys are push ids as strings; entries are never removed, so a push id already here is not
	 * forwarded again.
	 */
	private Map<String, IFPush> mNotificationKeyList = new HashMap<String, IFPush>();
	private Handler mHandler = new Handler();

	/**
	 * This is the local binder for talking with this service in the local process.
	 */
	public class IfinityBinder extends Binder {
		public PushManager getService() {
			return PushManager.this;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new IfinityBinder();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Sticky: after the process is killed the system recreates the service, possibly with a
		// null intent, which this method ignores.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Paired with unregisterReceiver in onDestroy; both must stay in these lifecycle methods.
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopScanning();
		unregisterReceiver(mReceiver);
	}

	public void startScanning(final Context context) {

		Log.e("TAG", "start scanning");
		BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			// enable() returns before the adapter is on, so the scan below may be started while it
			// is still off.
			mBluetoothAdapter.enable();
		}

		mTimer = new Timer();
		mScanReset = new Timer();

		TimerTask listenForContentTimerTask = new TimerTask() {
			@Override
			public void run() {
				listenForContent();
			}
		};
		TimerTask resetScanTimerTask = new TimerTask() {
			@Override
			public void run() {
				leScanReset();
			}
		};
		// Polls for content every 50 ms from the first moment; the timer runs its tasks one at a
		// time on one thread.
		mTimer.schedule(listenForContentTimerTask, 0, THREAD_DELAY_IN_MILIS);
		// First run after 500 ms, then every 25 s.
		mTimer.schedule(resetScanTimerTask, SCAN_RESET_DELAY_IN_MILIS, 25000);

		boolean success = mBluetoothAdapter.startLeScan(this);
		// while Bluetooth is still turning on, the STATE_ON receiver starts the scan
		if (success || !mBluetoothAdapter.isEnabled()) {
			mScanning = true;
		}
	}

	/**
	 * Called every 50 miliseconds.
	 * We are checking here for new content.
	 */
	private void listenForContent() {
		// Nothing to do until scanning is requested and at least one beacon has been seen.
		if (!mScanning || mBeacons.size() <= 0) {
			return;
		}

		for (IBeacon i : mBeacons.values()) {

			if (i.getPush() != null && (i.isNear() || i.isImmediate() || i.isFar())) {
				final IFPush c = i.getPush();
				String key = c.getPushId() + "";

				// A push id of 0 is never forwarded; the key format must match the one stored in
				// notificationFound.
				if (!key.equals("0") && !mNotificationKeyList.containsKey(key)) {
					notificationFound(c);
				}
			}
			// Pushes and area pushes share one key set, so the same id found in both is forwarded
			// once.
			if (i.getAreaPush() != null && (i.isNear() || i.isImmediate() || i.isFar())) {
				final IFPush c = i.getAreaPush();
				String key = c.getPushId() + "";

				if (!key.equals("0") && !mNotificationKeyList.containsKey(key)) {
					notificationFound(c);
				}
			}
		}
	}

	/**
	 * Called when a new content has arrived.
	 * @param c - the arrived content
	 */
	protected void notificationFound(final IFPush c) {
		// Recorded before forwarding so the next 50 ms tick does not find it again.
		mNotificationKeyList.put(c.getPushId() + "", c);
		com.zaldetor.sdk.managers.PushManager.getInstance().addPush(c);
	}

	/**
	 * Periodic scanner reset hook; currently does nothing.
	 */
	private void leScanReset() {
	}

	/**
	 * Stops the scanner
	 */
	public void stopScanning() {
		Log.e("TAG", "stop scanning");
		// If scanning was never started this does nothing and mScanning stays unchanged.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(this);
			mScanning = false;
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
				// Cleared so a later startScanning creates fresh timers; a cancelled Timer cannot
				// be reused.
				mTimer = null;
			}
			if (mScanReset != null) {
				mScanReset.cancel();
				mScanReset.purge();
				mScanReset = null;
			}
		}
	}

	/**
	 * LE callback from the bluetooth manager.
	 * Starts a thread that creates or updates the beacon for the found device.
	 *
	 * @param device - the bluetooth device which was found
	 * @param rssi - the signal strength
	 * @param scanRecord - the payload as a raw data
	 */
	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Unnamed devices are dropped because the name is the map key.
				if (device.getName() == null || device.getName().trim().equals("")) {
					return;
				}
				String name = device.getName();
				if (!mBeacons.containsKey(name)) {
					IBeacon beacon = new IBeacon(rssi, getBaseContext(), device);
					mBeacons.put(name, beacon);
				} else {
					IBeacon beacon = mBeacons.get(name);
					beacon.setRSSI(rssi);
					beacon.checkTimepush(getBaseContext());
				}
			}
		}).start();
	}

	/**
	 * Broadcast receiver for Bluetooth ON/turning OFF events
	 * Used for reenabling the scanner if it's on when you activate the bluetooth.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields ERROR, which matches no case below.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_TURNING_OFF:
						// mScanning is only set after mBluetoothAdapter is assigned, so the
						// adapter is non-null here.
						if (mScanning) {
							mBluetoothAdapter.stopLeScan(PushManager.this);
						}
						break;
					case BluetoothAdapter.STATE_ON:
						if (mScanning) {
							// Restarts the scan that failed in startScanning while the adapter was
							// still turning on.
							mBluetoothAdapter.startLeScan(PushManager.this);
						}
						break;
				}
			}
		}
	};

}
