package com.zaldetor.sdk.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zaldetor.sdk.R;
import com.zaldetor.sdk.exceptions.NullBluetoothException;
import com.zaldetor.sdk.generated.IFContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks LE devices by name and, twice a second, posts a notification for each new content id
 * found on a near or immediate beacon.
 */
public class IBeaconService extends Service implements BluetoothAdapter.LeScanCallback 
{
	
	private static final int THREAD_DELAY_IN_MILIS = 500;
	private static final int SCAN_RESET_DELAY_IN_MILIS = 500;
	private boolean mScanning = false;
	private Timer mTimer;
	private Timer mScanReset;
	private ConcurrentHashMap<String, IBeacon> mBeacons = new ConcurrentHashMap<String, IBeacon>();
	private List<String> mNotificationKeyList = new ArrayList<String>(); // content ids that already have a notification
	private BluetoothAdapter mBluetoothAdapter;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding returns no binder, so clients cannot bind to this service.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	public class IfinityBinder extends Binder 
	{
		public IBeaconService getService() 
		{
			return IBeaconService.this;
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// add reveiver because we don't know if bt is enabled or not
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopScanning();
		unregisterReceiver(mReceiver);
	}
	
	public void startScanning(Context context)
	{
		Log.e("TAG", "start scanning");
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		if(!mBluetoothAdapter.isEnabled())
		{
			// enable() returns before the radio is on, so the startLeScan below may fail until
			// STATE_ON arrives.
			mBluetoothAdapter.enable();
		}
		
		mTimer = new Timer();
		mScanReset = new Timer();
		
		TimerTask taskListenForContent = new TimerTask() 
		{
			@Override
			public void run() 
			{
				listenForContent();
			}
		};
		
		TimerTask taskResetLeScan = new TimerTask() 
		{
			@Override
			public void run() 
			{
				leScanReset();
			}
		};
		
		mTimer.schedule(taskListenForContent, 0, THREAD_DELAY_IN_MILIS); 
		// Both tasks run on mTimer, so cancelling mTimer in stopScanning stops both.
		mTimer.schedule(taskResetLeScan, SCAN_RESET_DELAY_IN_MILIS, 250000); // Roughly every four minutes reset the scan so it can run continuously on background
		
		boolean status = mBluetoothAdapter.startLeScan(this);	
		
		// while Bluetooth is still turning on, the STATE_ON receiver starts the scan
		if(status == false && mBluetoothAdapter.isEnabled())
		{
			// Thrown after the timers are scheduled; mScanning stays false, so every timer run
			// returns early.
			throw new NullBluetoothException();
		}
		
		// Also set when the scan has not started yet, so the STATE_ON case and leScanReset keep
		// starting it.
		mScanning = true;
		
	}
	
	private void listenForContent()
	{
		// For each beacon which is NEAR or IMMEDIATE
		// check if content is not null
		// if not null 
		// put notification to the drawer if notification key is not present
		
		// scanReset or scanning
		if(mScanning == false) 
		{
			return; // spare our resources not to run things without bluetooth
		}

		// make sure that if the data changes during this call it will not crash the loop
		// because this method runs on a new thread
		if(mBeacons.size() > 0) 
		{
			for(IBeacon i: mBeacons.values())
			{
				if(!i.isNear() && !i.isImmediate())
				{
					// do nothing because this range is useless to get content
				}
				else
				{
					if(i.getContent() != null)
					{
						// now we have to organize notifications
						// if notification is already listed do not refresh it
						// but if it is not listed place it and not to final notification list
						IFContent c = i.getContent();
						String s = c.getContentId() +"";

						// A content id of 0 never gets a notification.
						if(s.equals("0"))
						{
							continue;
						}

						// Only this timer thread reads or writes the key list.
						if(!mNotificationKeyList.contains(s))
						{
							// create notification
							buildNotification(c);
						}
					}
				}
			}
		}
		
		return;
	}
	
	private void buildNotification(IFContent c)
	{
		// Recorded before posting and never removed, so each content id notifies at most once per
		// service instance.
		mNotificationKeyList.add(c.getContentId() +"");
		//TODO: remove hardcoded id
		NotificationCompat.Builder builder = new NotificationCompat.Builder(IBeaconService.this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(c.getContentId() +"")
		.setContentText(c.getName());
		Notification n = builder.build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Every notification uses id 0, so each new one replaces the previous one in the drawer.
		notificationManager.notify(0, n);
	}
	
	
	// Restart the LE scan; if it doesn't start, the next timer run tries again
	private void leScanReset()
	{
		if(mScanning == false)
		{
			return;
		}
		
		mBluetoothAdapter.stopLeScan(this);
		mBluetoothAdapter.startLeScan(this);
	}
	
	public void stopScanning()
	{
		Log.e("TAG", "stop scanning");
		// Does nothing if startScanning never ran, as when onDestroy follows onCreate directly.
		if(mBluetoothAdapter != null)
		{
			mBluetoothAdapter.stopLeScan(this);
			mScanning = false;
			
			if(mTimer != null) 
			{
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			
			if(mScanReset != null)
			{
				mScanReset.cancel();
				mScanReset.purge();
				mScanReset = null;
			}
		}
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) 
	{
		
		if(device.getName() != null)
		{
			// Unnamed and blank-named devices are ignored.
			if(!device.getName().trim().equals(""))
			{
				String deviceName = device.getName();
				// Keyed by name: devices sharing a name share one entry, and entries are never
				// removed.
				if(!mBeacons.containsKey(deviceName))
				{
					// create and insert new IBeacon and read the content
					IBeacon ibeacon = new IBeacon(rssi, getBaseContext(), device);
					mBeacons.put(deviceName, ibeacon);
				}
				else
				{
					// beacon is being scanned so probably we just have to set the proper RSSI value
					IBeacon ibeacon = mBeacons.get(deviceName);
					ibeacon.setRSSI(rssi);
				}
			}
		}
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// ERROR and states other than the two below fall through unhandled.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				
				switch(state)
				{
					case BluetoothAdapter.STATE_TURNING_OFF:
						if(mScanning)
						{
							// mScanning stays true, so the scan resumes at STATE_ON.
							mBluetoothAdapter.stopLeScan(IBeaconService.this);
						}
					break;
					case BluetoothAdapter.STATE_ON:
						if(mScanning)
						{
							mBluetoothAdapter.startLeScan(IBeaconService.this);
						}
					break;
				}
			} 
		}
	};
}
