/*
 * Keeps one shared PushManager, created on the first getInstance call, which holds every added
 * push and a list of listeners. addPush stores a push and passes it to listeners in the order they
 * were added.
 */
package com.zaldetor.sdk.managers;

import com.zaldetor.sdk.generated.IFPush;
import com.zaldetor.sdk.listeners.OnNewPush;

import java.util.ArrayList;
import java.util.List;

public class PushManager 
{
	private IfinityBluetoothManager mBluetoothManager;
	private IndoorLocationManager mIndoorManager;
	private static PushManager mInstance;
	private List<IFPush> mPushList = new ArrayList<IFPush>();
	private List<OnNewPush> mListenerList = new ArrayList<OnNewPush>();
	
	public static PushManager getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new PushManager();
		}
		
		return mInstance;
	}
	
	private PushManager()
	{
		mBluetoothManager = IfinityBluetoothManager.getInstance();
		mIndoorManager = IndoorLocationManager.getInstance();
	}
	
	// Stores the push and notifies every registered listener
	public void addPush(IFPush push)
	{
		mPushList.add(push);
		
		for(OnNewPush listener: mListenerList)
		{
			listener.newPush(push);
		}
	}
	
	public List<IFPush> fetchAllPushes()
	{
		// Returns the stored list itself, not a copy, so caller changes alter the stored pushes.
		return mPushList;
	}
	
	public void addPushListener(OnNewPush listener)
	{
		mListenerList.add(listener);
	}
	
	public void removePushListner(OnNewPush listener)
	{
		// List.remove drops only the first equal entry; an unregistered listener leaves the list
		// unchanged.
		mListenerList.remove(listener);
	}
	
}
