/*
 * Stores pushes in memory as a process-wide singleton and hands each new push to the registered
 * OnNewPush listeners in the order they were added.
 */
package com.zaldetor.sdk.managers;

import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFPush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.listeners.OnNewPush;

import java.util.ArrayList;
import java.util.List;

class NotifyManager {
    private static NotifyManager mInstance;
    private List<IFPush> mPushList = new ArrayList<>();
    private List<OnNewPush> mListenerList = new ArrayList<>();
    private IfinityBluetoothManager mBluetoothManager;
    private IndoorLocationManager mIndoorManager;


    public static NotifyManager getInstance() {
        if (mInstance == null) {
            mInstance = new NotifyManager();
        }
        return mInstance;
    }

    /**
     * Runs once, on the first getInstance call, and takes the two other shared managers at that
     * point.
     */
    private NotifyManager(){
        mBluetoothManager = IfinityBluetoothManager.getInstance();
        mIndoorManager = IndoorLocationManager.getInstance();

    }

    protected void addNewVenueContent(IFVenue venue) {

    }


    protected void addNewAreaContent(IFArea area) {

    }

    /**
     * The push is stored before any listener runs, so listeners already see it in fetchAllPushes.
     */
    protected void addPush(IFPush push) {
        mPushList.add(push);
        for (OnNewPush p : mListenerList) {
            p.newPush(push);
        }
    }

    /**
     * Returns the stored list itself, so later pushes also show up in the caller's reference.
     */
    public List<IFPush> fetchAllPushes() {
        return mPushList;
    }

    public void addPushListener(OnNewPush listener) {
        mListenerList.add(listener);
    }

    public void removePushListner(OnNewPush listener) {
        mListenerList.remove(listener);
    }
}
